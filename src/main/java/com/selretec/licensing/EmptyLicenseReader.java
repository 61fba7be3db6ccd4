/*
 * A LicenseReader whose validation returns a fresh default ActivationInfo and checks nothing.
 */
package com.selretec.licensing;

import com.selretec.common.licensing.ActivationInfo;

public class EmptyLicenseReader implements LicenseReader{
	@Override
	public ActivationInfo runValidation() {
		return new ActivationInfo();
	}

}
