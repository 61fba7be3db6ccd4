/*
 * Carries one network interface as bound by JAXB. Plain text fields hold identity and address
 * details, two ArrayOfstring lists hold DNS servers and gateways, and an
 * ArrayOfUnicastIPAddressInfo holds the assigned addresses. With field access JAXB writes the
 * fields directly, so the getters and setters serve only callers.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;

/**
 * propOrder fixes the element sequence in the XML. Each entry must match a field name exactly,
 * including the capitalised IPAddresses, and reordering entries changes the wire format.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkInterfaceInfo", propOrder = {
    "description",
    "dnsServers",
    "gateways",
    "guid",
    "IPAddresses",
    "macAddress",
    "name",
    "pnpInstanceId"
})
public class NetworkInterfaceInfo {

    protected String description;
    protected ArrayOfstring dnsServers;
    protected ArrayOfstring gateways;
    protected String guid;
    // The field name starts with capitals, so propOrder and the getIPAddresses/setIPAddresses pair
    // must keep this exact spelling.
    protected ArrayOfUnicastIPAddressInfo IPAddresses;
    protected String macAddress;
    protected String name;
    protected String pnpInstanceId;

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public ArrayOfstring getDnsServers() {
        return dnsServers;
    }

    public void setDnsServers(ArrayOfstring value) {
        this.dnsServers = value;
    }

    public ArrayOfstring getGateways() {
        return gateways;
    }

    public void setGateways(ArrayOfstring value) {
        this.gateways = value;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String value) {
        this.guid = value;
    }

    public ArrayOfUnicastIPAddressInfo getIPAddresses() {
        return IPAddresses;
    }

    public void setIPAddresses(ArrayOfUnicastIPAddressInfo value) {
        this.IPAddresses = value;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String value) {
        this.macAddress = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getPnpInstanceId() {
        return pnpInstanceId;
    }

    public void setPnpInstanceId(String value) {
        this.pnpInstanceId = value;
    }

}
