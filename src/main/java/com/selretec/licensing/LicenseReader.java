/*
 * Contract for running a license validation and returning its ActivationInfo.
 */
package com.selretec.licensing;

import com.selretec.common.licensing.ActivationInfo;

public interface LicenseReader {
	public ActivationInfo runValidation();
}
