/*
 * Every call that changes or checks codes answers with an ActivationStatus holding the codes and
 * their validity, the shape ActivationMapper builds. Setting and validating both take the main
 * codes and the additional codes as two separate string arrays.
 */
package com.selretec.common.licensing;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;

import org.datacontract.schemas._2004._07.doubletake_core.ActivationStatus;

/**
 * Activation of a product: setting its codes, validating codes (null arguments validate the codes
 * in force) and whether the licence in force is valid.
 */
public interface LicensingService {

    ActivationStatus setActivationParameters(ArrayOfstring codes, ArrayOfstring additionalCodes);

    ActivationStatus validateActivationParameters(ArrayOfstring activationCodes, ArrayOfstring additionalCodes);

    boolean isLicenseValid();
}
