/*
 * Describes one monitored address: the address and its subnet mask, the ping interval, the ping
 * methods and the maximum number of ping attempts. JAXB maps each field directly to an element in
 * the listed order. The reference-typed values stay null until set.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import com.microsoft.schemas._2003._10.serialization.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MonitoredAddressConfiguration", propOrder = {
    "address",
    "maxPingAttempts",
    "pingInterval",
    "pingMethods",
    "subnetMask"
})
public class MonitoredAddressConfiguration {

    protected String address;
    // A boxed Short rather than a short, so a missing count stays null instead of 0, and callers
    // must check it before unboxing.
    protected Short maxPingAttempts;
    protected Duration pingInterval;
    protected PingMethods pingMethods;
    protected String subnetMask;

    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public Short getMaxPingAttempts() {
        return maxPingAttempts;
    }

    public void setMaxPingAttempts(Short value) {
        this.maxPingAttempts = value;
    }

    public Duration getPingInterval() {
        return pingInterval;
    }

    public void setPingInterval(Duration value) {
        this.pingInterval = value;
    }

    public PingMethods getPingMethods() {
        return pingMethods;
    }

    public void setPingMethods(PingMethods value) {
        this.pingMethods = value;
    }

    public void setSubnetMask(String value) {
        this.subnetMask = value;
    }

}
