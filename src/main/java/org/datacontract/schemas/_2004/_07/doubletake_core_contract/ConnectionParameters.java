/*
 * Carries the settings for creating a connection, bound to XML through JAXB field access: job
 * type, path transformations, port, source cluster details, target address and workload id.
 * Callers fill it through the setters, and the marshaller reads the fields directly in propOrder
 * order.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPathTransformation;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionParameters", propOrder = {
    "jobType",
    "pathTransformations",
    "port",
    "sourceClusterGroupName",
    "sourceIsClustered",
    "targetAddress",
    "workloadId"
})
public class ConnectionParameters {

    protected String jobType;
    protected ArrayOfPathTransformation pathTransformations;
    // A primitive, so an unset port reads as 0 rather than null and is still written to the XML.
    protected int port;
    protected String sourceClusterGroupName;
    // Defaults to false when never set and, like port, always appears in the marshalled output.
    protected boolean sourceIsClustered;
    protected String targetAddress;
    protected String workloadId;

    public void setJobType(String value) {
        this.jobType = value;
    }

    public void setPathTransformations(ArrayOfPathTransformation value) {
        this.pathTransformations = value;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

    public void setSourceClusterGroupName(String value) {
        this.sourceClusterGroupName = value;
    }

    public void setSourceIsClustered(boolean value) {
        this.sourceIsClustered = value;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    public void setTargetAddress(String value) {
        this.targetAddress = value;
    }

    public String getWorkloadId() {
        return workloadId;
    }

    public void setWorkloadId(String value) {
        this.workloadId = value;
    }

}
