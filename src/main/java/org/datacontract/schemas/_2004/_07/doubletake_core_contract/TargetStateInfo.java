/*
 * Reports the state of one connection on a target: its numeric connection id, the bytes queued,
 * the source endpoint as the source reports it, the source machine name and a workload id. Every
 * field has a plain getter and setter, and JAXB binds the fields directly in propOrder order.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TargetStateInfo", propOrder = {
    "connectionId",
    "queueBytes",
    "sourceEndpointFromSource",
    "sourceMachineName",
    "workloadId"
})
public class TargetStateInfo {

    protected int connectionId;
    // queueBytes is a long, so byte counts past the int limit of about 2.1 billion fit. Like
    // connectionId, it is primitive and reads as 0 when its element is missing.
    protected long queueBytes;
    protected String sourceEndpointFromSource;
    protected String sourceMachineName;
    protected String workloadId;

    public int getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(int value) {
        this.connectionId = value;
    }

    public long getQueueBytes() {
        return queueBytes;
    }

    public void setQueueBytes(long value) {
        this.queueBytes = value;
    }

    public String getSourceEndpointFromSource() {
        return sourceEndpointFromSource;
    }

    public void setSourceEndpointFromSource(String value) {
        this.sourceEndpointFromSource = value;
    }

    public String getSourceMachineName() {
        return sourceMachineName;
    }

    public void setSourceMachineName(String value) {
        this.sourceMachineName = value;
    }

    public String getWorkloadId() {
        return workloadId;
    }

    public void setWorkloadId(String value) {
        this.workloadId = value;
    }

}
