/*
 * getCodes hands out the live list, so callers add codes to it directly; ActivationMapper copies
 * that list into the contract.
 */
package com.selretec.common.licensing;

import java.util.ArrayList;
import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_core.ActivationCode;

/**
 * Result of a licence validation: the activation codes found and whether they make a valid
 * licence. A new instance has no codes and is not valid.
 */
public class ActivationInfo {

    private final List<ActivationCode> codes = new ArrayList<ActivationCode>();
    private boolean valid;

    public List<ActivationCode> getCodes() {
        return codes;
    }

    public boolean isValid() {
        return valid;
    }
}
