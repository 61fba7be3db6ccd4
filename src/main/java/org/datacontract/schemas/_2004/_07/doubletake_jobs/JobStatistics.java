/*
 * Groups the run-time statistics of a job: the core connection details and the full-server job
 * details. JobInfo holds one instance, and either part can be null when that kind of detail is not
 * supplied.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import fullserver.contract.jobs.doubletake.FullServerJobDetails;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobStatistics", propOrder = {
    "coreConnectionDetails",
    "fullServerJobDetails"
})
public class JobStatistics {

    protected CoreConnectionDetails coreConnectionDetails;
    protected FullServerJobDetails fullServerJobDetails;

    public CoreConnectionDetails getCoreConnectionDetails() {
        return coreConnectionDetails;
    }

    public void setCoreConnectionDetails(CoreConnectionDetails value) {
        this.coreConnectionDetails = value;
    }

    public FullServerJobDetails getFullServerJobDetails() {
        return fullServerJobDetails;
    }

    public void setFullServerJobDetails(FullServerJobDetails value) {
        this.fullServerJobDetails = value;
    }

}
