/*
 * Checked exception declared by CoreEngine.getConnection for the CommonFault SOAP fault, kept
 * apart from the ArgumentFault case.
 */
package com.doubletake.internal.contract.coreengineoperations;

import javax.xml.ws.WebFault;

import com.doubletake.common.contract.CommonFault;

@WebFault(name = "CommonFault")
public class CoreEngineGetConnectionCommonFaultFaultFaultMessage extends Exception {

    private CommonFault faultInfo;

    public CoreEngineGetConnectionCommonFaultFaultFaultMessage(String message, CommonFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CoreEngineGetConnectionCommonFaultFaultFaultMessage(String message, CommonFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * Returns the CommonFault detail exactly as the constructor received it.
     */
    public CommonFault getFaultInfo() {
        return faultInfo;
    }

}
