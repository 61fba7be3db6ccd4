/*
 * Wraps MonitoredAddressConfiguration items for JAXB. There is no setter, so building a message
 * means calling the getter and adding to the list it returns. The first call replaces a null field
 * with an empty ArrayList.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfMonitoredAddressConfiguration", propOrder = {
    "monitoredAddressConfiguration"
})
public class ArrayOfMonitoredAddressConfiguration {

    protected List<MonitoredAddressConfiguration> monitoredAddressConfiguration;

    public List<MonitoredAddressConfiguration> getMonitoredAddressConfiguration() {
        if (monitoredAddressConfiguration == null) {
            monitoredAddressConfiguration = new ArrayList<MonitoredAddressConfiguration>();
        }
        return this.monitoredAddressConfiguration;
    }

}
