/*
 * Checked exception JAX-WS raises for this operation's CommonFault SOAP fault; the two
 * constructors differ only in whether a cause is chained.
 */
package com.doubletake.common.contract.managmentservice;

import javax.xml.ws.WebFault;

import com.doubletake.common.contract.CommonFault;

@WebFault(name = "CommonFault")
public class IManagementServiceGetDtInfoCollectionStatusCommonFaultFaultFaultMessage extends Exception {

    private CommonFault faultInfo;

    public IManagementServiceGetDtInfoCollectionStatusCommonFaultFaultFaultMessage(String message, CommonFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public IManagementServiceGetDtInfoCollectionStatusCommonFaultFaultFaultMessage(String message, CommonFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * Returns the CommonFault detail stored by the constructor, which may be null.
     */
    public CommonFault getFaultInfo() {
        return faultInfo;
    }

}
