/*
 * Deep-copies a ConnectionInfo with a JAXB round trip; an object that cannot be marshalled raises
 * JAXBException.
 */
package com.selretec.common.utils.jaxb;

import javax.xml.bind.JAXBException;

import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;

public class ConnectionInfoCloner {
    private ConnectionInfoCloner() {
    }

    public static ConnectionInfo makeClone(ConnectionInfo original) throws JAXBException {
        return JaxbCloner.makeClone(ConnectionInfo.class, original);
    }
}
