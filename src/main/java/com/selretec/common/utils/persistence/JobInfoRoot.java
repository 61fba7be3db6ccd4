/*
 * JAXB root element of a job document, with the job's information and its delete options as two
 * child elements in that order; JAXB uses the fields directly, and the accessors only pass them
 * through.
 */
package com.selretec.common.utils.persistence;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.datacontract.schemas._2004._07.doubletake_jobs.DeleteOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;

/**
 * Root element of a job file.
 */
@XmlRootElement(name = "JobInfoRoot")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobInfoRoot", propOrder = {
    "jobInfo",
    "deleteOptions"
})
public class JobInfoRoot {

    // A child element that is missing from a file leaves its field null after loading.
    protected JobInfo jobInfo;
    protected DeleteOptions deleteOptions;

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo value) {
        this.jobInfo = value;
    }

    public DeleteOptions getDeleteOptions() {
        return deleteOptions;
    }

    public void setDeleteOptions(DeleteOptions value) {
        this.deleteOptions = value;
    }
}
