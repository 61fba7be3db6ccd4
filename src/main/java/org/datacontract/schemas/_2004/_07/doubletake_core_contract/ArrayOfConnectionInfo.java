/*
 * Groups ConnectionInfo elements under one XML wrapper. Calling getConnectionInfo on an empty
 * wrapper creates the list once and keeps it, so repeated calls return the same mutable instance.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfConnectionInfo", propOrder = {
    "connectionInfo"
})
public class ArrayOfConnectionInfo {

    protected List<ConnectionInfo> connectionInfo;

    public List<ConnectionInfo> getConnectionInfo() {
        if (connectionInfo == null) {
            connectionInfo = new ArrayList<ConnectionInfo>();
        }
        return this.connectionInfo;
    }

}
