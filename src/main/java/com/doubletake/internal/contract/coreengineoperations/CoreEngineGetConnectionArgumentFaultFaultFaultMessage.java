/*
 * Checked exception declared by CoreEngine.getConnection for the ArgumentFault SOAP fault,
 * carrying the detail beside the message.
 */
package com.doubletake.internal.contract.coreengineoperations;

import javax.xml.ws.WebFault;

import com.doubletake.common.contract.ArgumentFault;

@WebFault(name = "ArgumentFault")
public class CoreEngineGetConnectionArgumentFaultFaultFaultMessage extends Exception {

    private ArgumentFault faultInfo;

    public CoreEngineGetConnectionArgumentFaultFaultFaultMessage(String message, ArgumentFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CoreEngineGetConnectionArgumentFaultFaultFaultMessage(String message, ArgumentFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * Returns the ArgumentFault detail exactly as the constructor received it, which may be null.
     */
    public ArgumentFault getFaultInfo() {
        return faultInfo;
    }

}
