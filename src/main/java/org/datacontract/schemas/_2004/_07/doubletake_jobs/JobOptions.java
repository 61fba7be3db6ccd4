/*
 * Combines all option groups of a job: its name, bandwidth, cluster, core connection, core
 * monitor, DNS, full-server failover, system state and VRA options, and the workload. Each group
 * is a separate object that can be null when it does not apply, so callers should check the result
 * of each getter before using it. JAXB writes the groups in the propOrder sequence.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_common.Workload;
import org.datacontract.schemas._2004._07.doubletake_jobs_contract.BandwidthOptions;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobOptions", propOrder = {
    "name",
    "bandwidthOptions",
    "clusterOptions",
    "coreConnectionOptions",
    "coreMonitorOptions",
    "dnsOptions",
    "fullServerFailoverOptions",
    "systemStateOptions",
    "vraOptions",
    "workload"
})
public class JobOptions {

    protected String name;
    protected BandwidthOptions bandwidthOptions;
    // Only a getter is declared, so this group is filled by unmarshalling or through the protected
    // field.
    protected ClusterOptions clusterOptions;
    protected CoreConnectionOptions coreConnectionOptions;
    protected CoreMonitorOptions coreMonitorOptions;
    protected DNSOptions dnsOptions;
    protected FullServerFailoverOptions fullServerFailoverOptions;
    protected SystemStateOptions systemStateOptions;
    // The XML element name comes from this field name because access is by field, not from the
    // getVRAOptions and setVRAOptions accessor names.
    protected VRAOptions vraOptions;
    protected Workload workload;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public BandwidthOptions getBandwidthOptions() {
        return bandwidthOptions;
    }

    public void setBandwidthOptions(BandwidthOptions value) {
        this.bandwidthOptions = value;
    }

    public ClusterOptions getClusterOptions() {
        return clusterOptions;
    }

    public CoreConnectionOptions getCoreConnectionOptions() {
        return coreConnectionOptions;
    }

    public void setCoreConnectionOptions(CoreConnectionOptions value) {
        this.coreConnectionOptions = value;
    }

    public CoreMonitorOptions getCoreMonitorOptions() {
        return coreMonitorOptions;
    }

    public void setCoreMonitorOptions(CoreMonitorOptions value) {
        this.coreMonitorOptions = value;
    }

    public DNSOptions getDnsOptions() {
        return dnsOptions;
    }

    public void setDnsOptions(DNSOptions value) {
        this.dnsOptions = value;
    }

    public FullServerFailoverOptions getFullServerFailoverOptions() {
        return fullServerFailoverOptions;
    }

    public void setFullServerFailoverOptions(FullServerFailoverOptions value) {
        this.fullServerFailoverOptions = value;
    }

    public SystemStateOptions getSystemStateOptions() {
        return systemStateOptions;
    }

    public void setSystemStateOptions(SystemStateOptions value) {
        this.systemStateOptions = value;
    }

    public VRAOptions getVRAOptions() {
        return vraOptions;
    }

    public void setVRAOptions(VRAOptions value) {
        this.vraOptions = value;
    }

    public Workload getWorkload() {
        return workload;
    }

    public void setWorkload(Workload value) {
        this.workload = value;
    }

}
