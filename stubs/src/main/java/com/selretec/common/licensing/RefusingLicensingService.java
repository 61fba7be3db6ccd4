// Stand-in for the replication engine's licence service, which validates the activation codes of
// this server. That service cannot be had here: this stand-in refuses every activation and never
// reports a valid licence.
package com.selretec.common.licensing;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;

import org.datacontract.schemas._2004._07.doubletake_core.ActivationStatus;

/**
 * Both activation calls ignore the codes passed in and return the mapping of a newly made
 * ActivationInfo.
 */
public class RefusingLicensingService implements LicensingService {

    @Override
    public ActivationStatus setActivationParameters(ArrayOfstring codes, ArrayOfstring additionalCodes) {
        return new ActivationMapper().ToContract(new ActivationInfo());
    }

    @Override
    public ActivationStatus validateActivationParameters(ArrayOfstring activationCodes, ArrayOfstring additionalCodes) {
        return new ActivationMapper().ToContract(new ActivationInfo());
    }

    @Override
    public boolean isLicenseValid() {
        return false;
    }
}
