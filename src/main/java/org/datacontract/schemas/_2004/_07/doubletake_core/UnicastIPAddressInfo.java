/*
 * Holds one assigned IP address with its IPv4 mask and a DHCP flag, exposed read-only. JAXB fills
 * the fields directly, and isDHCP is false when its element is absent.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnicastIPAddressInfo", propOrder = {
    "IPAddress",
    "IPv4Mask",
    "isDHCP"
})
public class UnicastIPAddressInfo {

    protected String IPAddress;
    protected String IPv4Mask;
    protected boolean isDHCP;

    public String getIPAddress() {
        return IPAddress;
    }

    public String getIPv4Mask() {
        return IPv4Mask;
    }

    public boolean isIsDHCP() {
        return isDHCP;
    }

}
