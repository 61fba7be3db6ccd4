/*
 * Holds the connection parameters used to reach the servers of a job: one set for the source, one
 * for the target and a list for any other servers. CreateOptions carries an instance next to the
 * job options when a job is requested.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake.ArrayOfServiceConnectionParameters;
import org.datacontract.schemas._2004._07.doubletake.ServiceConnectionParameters;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobCredentials", propOrder = {
    "sourceConnectionParameters",
    "targetConnectionParameters",
    "otherConnectionParameters"
})
public class JobCredentials {

    protected ServiceConnectionParameters sourceConnectionParameters;
    protected ServiceConnectionParameters targetConnectionParameters;
    // A list wrapper, unlike the single source and target entries, so any number of extra servers
    // can be described here.
    protected ArrayOfServiceConnectionParameters otherConnectionParameters;

    public ServiceConnectionParameters getSourceConnectionParameters() {
        return sourceConnectionParameters;
    }

    public void setSourceConnectionParameters(ServiceConnectionParameters value) {
        this.sourceConnectionParameters = value;
    }

    public ServiceConnectionParameters getTargetConnectionParameters() {
        return targetConnectionParameters;
    }

    public void setTargetConnectionParameters(ServiceConnectionParameters value) {
        this.targetConnectionParameters = value;
    }

    public ArrayOfServiceConnectionParameters getOtherConnectionParameters() {
        return otherConnectionParameters;
    }

    public void setOtherConnectionParameters(ArrayOfServiceConnectionParameters value) {
        this.otherConnectionParameters = value;
    }

}
