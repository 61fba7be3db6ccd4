/*
 * JAXB type carrying the address, port, domain and account fields of a service connection.
 */
package org.datacontract.schemas._2004._07.doubletake;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceConnectionParameters", propOrder = {
    "address",
    "domain",
    "password",
    "port",
    "userName"
})
public class ServiceConnectionParameters {

    protected String address;
    // domain, password and userName have getters only; unmarshalling fills them because FIELD
    // access writes the fields directly.
    protected String domain;
    protected String password;
    // A primitive int, so port reads 0 until it is set or unmarshalled.
    protected int port;
    protected String userName;

    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public String getDomain() {
        return domain;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

    public String getUserName() {
        return userName;
    }

}
