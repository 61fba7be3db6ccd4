/*
 * Wraps a list of JobInfo entries so that they bind to XML as one container element.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfJobInfo", propOrder = {
    "jobInfo"
})
public class ArrayOfJobInfo {

    protected List<JobInfo> jobInfo;

    // Returns the live list and creates an empty one on the first call, so it never returns null.
    public List<JobInfo> getJobInfo() {
        if (jobInfo == null) {
            jobInfo = new ArrayList<JobInfo>();
        }
        return this.jobInfo;
    }

}
