/*
 * Copies the codes into a new contract array and carries the valid flag across, so later changes
 * to the info's list do not reach the returned status.
 */
package com.selretec.common.licensing;

import org.datacontract.schemas._2004._07.doubletake_core.ActivationStatus;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfActivationCode;

/**
 * Maps a validation result onto the service contract's activation status.
 */
public class ActivationMapper {

    public ActivationStatus ToContract(ActivationInfo info) {
        ArrayOfActivationCode codes = new ArrayOfActivationCode();
        codes.getActivationCode().addAll(info.getCodes());
        ActivationStatus status = new ActivationStatus();
        status.setCodes(codes);
        status.setIsValid(info.isValid());
        return status;
    }
}
