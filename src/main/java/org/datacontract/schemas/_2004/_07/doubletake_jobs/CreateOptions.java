/*
 * Bundles everything needed to request a new job: the job options, the credentials for the servers
 * involved and a job type string. Callers fill the three parts and the object is serialized in
 * that order.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateOptions", propOrder = {
    "jobOptions",
    "jobCredentials",
    "jobType"
})
public class CreateOptions {

    protected JobOptions jobOptions;
    protected JobCredentials jobCredentials;
    // Plain text that is stored as given; the class does not check it against any list of known
    // types.
    protected String jobType;

    public JobOptions getJobOptions() {
        return jobOptions;
    }

    public void setJobOptions(JobOptions value) {
        this.jobOptions = value;
    }

    public JobCredentials getJobCredentials() {
        return jobCredentials;
    }

    public void setJobCredentials(JobCredentials value) {
        this.jobCredentials = value;
    }

    public void setJobType(String value) {
        this.jobType = value;
    }

}
