/*
 * Pairs a JobOptions value with the JobQualificationResults it goes with, for XML binding. Because
 * access is by field, JAXB reads and writes both fields directly and emits them in propOrder
 * sequence, and the accessors only store and return references.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecommendedJobOptions", propOrder = {
    "jobOptions",
    "jobQualificationResults"
})
public class RecommendedJobOptions {

    // Stays null until set or unmarshalled; the getter hands back the same object, so edits
    // through it change what is marshalled next.
    protected JobOptions jobOptions;
    protected JobQualificationResults jobQualificationResults;

    public JobOptions getJobOptions() {
        return jobOptions;
    }

    public void setJobOptions(JobOptions value) {
        this.jobOptions = value;
    }

    public void setJobQualificationResults(JobQualificationResults value) {
        this.jobQualificationResults = value;
    }

}
