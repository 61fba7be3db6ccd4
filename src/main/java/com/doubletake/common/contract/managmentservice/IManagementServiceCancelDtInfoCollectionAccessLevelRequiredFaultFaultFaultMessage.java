/*
 * Checked exception that JAX-WS raises on the client when the service answers with the
 * AccessLevelRequiredFault SOAP fault for this operation. It keeps the fault detail next to the
 * message and the optional cause.
 */
package com.doubletake.common.contract.managmentservice;

import javax.xml.ws.WebFault;

import com.doubletake.common.contract.AccessLevelRequiredFault;

@WebFault(name = "AccessLevelRequiredFault")
public class IManagementServiceCancelDtInfoCollectionAccessLevelRequiredFaultFaultFaultMessage extends Exception {

    private AccessLevelRequiredFault faultInfo;

    public IManagementServiceCancelDtInfoCollectionAccessLevelRequiredFaultFaultFaultMessage(String message, AccessLevelRequiredFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public IManagementServiceCancelDtInfoCollectionAccessLevelRequiredFaultFaultFaultMessage(String message, AccessLevelRequiredFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * Returns the fault detail exactly as the constructor received it, null included.
     */
    public AccessLevelRequiredFault getFaultInfo() {
        return faultInfo;
    }

}
