/*
 * Reports a connection's transfer counters, split into mirror, replication and overall totals for
 * bytes sent, transmitted, queued and skipped. The class has getters only: values arrive when JAXB
 * fills the fields from XML, and a fresh instance reads as all zeros.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionStatistics", propOrder = {
    "diskQueueBytes",
    "mirrorBytesRemaining",
    "mirrorBytesSent",
    "mirrorBytesSkipped",
    "mirrorBytesTransmitted",
    "mirrorOpsQueued",
    "mirrorPermillage",
    "replicationBytesQueued",
    "replicationBytesSent",
    "replicationBytesTransmitted",
    "replicationOpsQueued",
    "totalBytesSent",
    "totalBytesTransmitted",
    "totalOpsQueued"
})
public class ConnectionStatistics {

    // The counters are primitive longs, so an element missing from the XML leaves 0, which looks
    // the same as a real zero. The 64-bit range allows byte totals beyond the int limit of about
    // 2.1 billion.
    protected long diskQueueBytes;
    protected long mirrorBytesRemaining;
    protected long mirrorBytesSent;
    protected long mirrorBytesSkipped;
    protected long mirrorBytesTransmitted;
    protected long mirrorOpsQueued;
    // This is the only boxed field, so unlike the counters it can be null when the value is
    // absent. Callers of getMirrorPermillage must check for null before unboxing to short, which
    // would otherwise throw a NullPointerException.
    protected Short mirrorPermillage;
    protected long replicationBytesQueued;
    protected long replicationBytesSent;
    protected long replicationBytesTransmitted;
    protected long replicationOpsQueued;
    protected long totalBytesSent;
    protected long totalBytesTransmitted;
    protected long totalOpsQueued;

    public long getDiskQueueBytes() {
        return diskQueueBytes;
    }

    public long getMirrorBytesRemaining() {
        return mirrorBytesRemaining;
    }

    public long getMirrorBytesSent() {
        return mirrorBytesSent;
    }

    public long getMirrorBytesSkipped() {
        return mirrorBytesSkipped;
    }

    public long getMirrorBytesTransmitted() {
        return mirrorBytesTransmitted;
    }

    public long getMirrorOpsQueued() {
        return mirrorOpsQueued;
    }

    public Short getMirrorPermillage() {
        return mirrorPermillage;
    }

    public long getReplicationBytesQueued() {
        return replicationBytesQueued;
    }

    public long getReplicationBytesSent() {
        return replicationBytesSent;
    }

    public long getReplicationBytesTransmitted() {
        return replicationBytesTransmitted;
    }

    public long getReplicationOpsQueued() {
        return replicationOpsQueued;
    }

    public long getTotalBytesSent() {
        return totalBytesSent;
    }

    public long getTotalBytesTransmitted() {
        return totalBytesTransmitted;
    }

    public long getTotalOpsQueued() {
        return totalOpsQueued;
    }

}
