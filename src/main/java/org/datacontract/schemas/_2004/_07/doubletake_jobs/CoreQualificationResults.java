/*
 * Gathers what a core qualification check reports: the supported compression levels, the IP
 * addresses found on the source and on the target, and the target's network interfaces. JAXB fills
 * the fields from XML in the listed order, and callers read the lists through the getters. The
 * setters replace whole list wrappers by reference and never merge them.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfNetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfUnicastIPAddressInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfCompressionLevel;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoreQualificationResults", propOrder = {
    "compressionLevels",
    "sourceIPAddresses",
    "targetIPAddresses",
    "targetNetworkInterfaces"
})
public class CoreQualificationResults {

    protected ArrayOfCompressionLevel compressionLevels;
    // Source and target addresses use the same wrapper type, so keep the field order in propOrder
    // when reading from or writing to either one.
    protected ArrayOfUnicastIPAddressInfo sourceIPAddresses;
    protected ArrayOfUnicastIPAddressInfo targetIPAddresses;
    // Only a setter is declared; JAXB still marshals and fills this field because access is by
    // field.
    protected ArrayOfNetworkInterfaceInfo targetNetworkInterfaces;

    public ArrayOfCompressionLevel getCompressionLevels() {
        return compressionLevels;
    }

    public void setCompressionLevels(ArrayOfCompressionLevel value) {
        this.compressionLevels = value;
    }

    public ArrayOfUnicastIPAddressInfo getSourceIPAddresses() {
        return sourceIPAddresses;
    }

    public void setSourceIPAddresses(ArrayOfUnicastIPAddressInfo value) {
        this.sourceIPAddresses = value;
    }

    public ArrayOfUnicastIPAddressInfo getTargetIPAddresses() {
        return targetIPAddresses;
    }

    public void setTargetIPAddresses(ArrayOfUnicastIPAddressInfo value) {
        this.targetIPAddresses = value;
    }

    public void setTargetNetworkInterfaces(ArrayOfNetworkInterfaceInfo value) {
        this.targetNetworkInterfaces = value;
    }

}
