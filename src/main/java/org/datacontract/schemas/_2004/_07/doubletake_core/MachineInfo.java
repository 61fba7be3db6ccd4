/*
 * Holds a single ServerInfo for JAXB; with field access JAXB fills serverInfo directly, and if the
 * element is missing serverInfo stays null.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MachineInfo", propOrder = {
    "serverInfo"
})
public class MachineInfo {

    protected ServerInfo serverInfo;

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(ServerInfo value) {
        this.serverInfo = value;
    }

}
