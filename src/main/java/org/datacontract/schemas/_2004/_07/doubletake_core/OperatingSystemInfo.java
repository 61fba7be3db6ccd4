/*
 * Describes an operating system as JAXB reads it: an architecture enum plus service pack and
 * version text. Access is by field, so architecture and servicePack are filled on unmarshalling
 * even though only versionString has a setter. Any element that is absent leaves its field null.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperatingSystemInfo", propOrder = {
    "architecture",
    "servicePack",
    "versionString"
})
public class OperatingSystemInfo {

    protected OperatingSystemArchitecture architecture;
    protected String servicePack;
    protected String versionString;

    public OperatingSystemArchitecture getArchitecture() {
        return architecture;
    }

    public String getServicePack() {
        return servicePack;
    }

    public String getVersionString() {
        return versionString;
    }

    public void setVersionString(String value) {
        this.versionString = value;
    }

}
