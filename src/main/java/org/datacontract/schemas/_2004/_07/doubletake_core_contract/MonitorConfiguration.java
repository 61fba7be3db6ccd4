/*
 * Configures failover monitoring: the monitored addresses, failover type, name, processing
 * options, scripts, source address and trigger. Nested objects such as the address list,
 * processing options and scripts are held by reference and start null. A caller builds each one
 * and passes it in through its setter before marshalling.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MonitorConfiguration", propOrder = {
    "addresses",
    "failoverType",
    "name",
    "processingOptions",
    "scripts",
    "sourceAddress",
    "trigger"
})
public class MonitorConfiguration {

    protected ArrayOfMonitoredAddressConfiguration addresses;
    // FailoverType and FailoverTrigger each have a single constant, so the only non-null choices
    // are NORMAL and ALL_ADDRESSES_FAIL; a null leaves the element out of the XML.
    protected FailoverType failoverType;
    protected String name;
    protected FailoverProcessingOptions processingOptions;
    protected FailoverScriptConfiguration scripts;
    protected String sourceAddress;
    protected FailoverTrigger trigger;

    public ArrayOfMonitoredAddressConfiguration getAddresses() {
        return addresses;
    }

    public void setAddresses(ArrayOfMonitoredAddressConfiguration value) {
        this.addresses = value;
    }

    public void setFailoverType(FailoverType value) {
        this.failoverType = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public FailoverProcessingOptions getProcessingOptions() {
        return processingOptions;
    }

    public void setProcessingOptions(FailoverProcessingOptions value) {
        this.processingOptions = value;
    }

    public FailoverScriptConfiguration getScripts() {
        return scripts;
    }

    public void setScripts(FailoverScriptConfiguration value) {
        this.scripts = value;
    }

    public void setSourceAddress(String value) {
        this.sourceAddress = value;
    }

    public void setTrigger(FailoverTrigger value) {
        this.trigger = value;
    }

}
