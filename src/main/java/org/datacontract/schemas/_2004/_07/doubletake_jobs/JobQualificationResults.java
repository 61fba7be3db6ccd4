/*
 * Reports what qualifying a job found: the core qualification results, three flags about NAT,
 * framework monitoring and hiding failover monitor options, and the VRA qualification results. The
 * nested result objects can be read back, while the three flags can only be written from Java
 * code.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobQualificationResults", propOrder = {
    "coreQualificationResults",
    "sourceBehindNat",
    "supportsFrameworkMonitoring",
    "suppressFailoverMonitorOptions",
    "vraQualificationResults"
})
public class JobQualificationResults {

    protected CoreQualificationResults coreQualificationResults;
    // The three primitive flags default to false when their elements are missing from the XML.
    protected boolean sourceBehindNat;
    protected boolean supportsFrameworkMonitoring;
    protected boolean suppressFailoverMonitorOptions;
    protected VRAQualificationResults vraQualificationResults;

    public CoreQualificationResults getCoreQualificationResults() {
        return coreQualificationResults;
    }

    public void setCoreQualificationResults(CoreQualificationResults value) {
        this.coreQualificationResults = value;
    }

    public void setSourceBehindNat(boolean value) {
        this.sourceBehindNat = value;
    }

    public void setSupportsFrameworkMonitoring(boolean value) {
        this.supportsFrameworkMonitoring = value;
    }

    public void setSuppressFailoverMonitorOptions(boolean value) {
        this.suppressFailoverMonitorOptions = value;
    }

    public VRAQualificationResults getVRAQualificationResults() {
        return vraQualificationResults;
    }

    public void setVRAQualificationResults(VRAQualificationResults value) {
        this.vraQualificationResults = value;
    }

}
