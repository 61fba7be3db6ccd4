/*
 * Describes the current state of one replication connection for XML binding: identifiers, source
 * and target names and availability, compression and bandwidth settings, mirror and replication
 * counters, queue sizes, target states and the transmission mode. Most fields have only setters,
 * so a caller fills the object and JAXB then marshals it by reading the fields directly. A few
 * getters expose values such as the mirror and replication state, permillage and target states.
 * propOrder fixes the element order and must list every bound field.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import com.microsoft.schemas._2003._10.serialization.Guid;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.CompressionLevel;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorState;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ReplicationState;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStates;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TransmissionMode;
import org.datacontract.schemas._2004._07.system.DateTimeOffset;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoreConnectionDetails", propOrder = {
    "bandwidthCollar",
    "compressionEnabled",
    "compressionLevel",
    "connectionId",
    "diskQueueBytes",
    "initialMirrorComplete",
    "managedConnectionId",
    "mirrorBytesRemaining",
    "mirrorBytesSent",
    "mirrorBytesSkipped",
    "mirrorBytesTransmitted",
    "mirrorOpsQueued",
    "mirrorPermillage",
    "mirrorState",
    "peerMemoryLow",
    "replicationBytesQueued",
    "replicationBytesSent",
    "replicationBytesTransmitted",
    "replicationOpsQueued",
    "replicationState",
    "restoring",
    "sourceAvailable",
    "sourceEndpoint",
    "sourceMachineName",
    "startTime",
    "targetAvailable",
    "targetLoaded",
    "targetMachineName",
    "targetQueueBytes",
    "targetRoute",
    "targetState",
    "totalBytesSent",
    "totalBytesTransmitted",
    "totalOpsQueued",
    "transmissionMode"
})
public class CoreConnectionDetails {

    // Primitive long and boolean fields default to 0 or false, so an unset counter marshals as a
    // real zero. Only connectionId, mirrorPermillage and the object-typed fields can be null, and
    // JAXB leaves null fields out.
    protected long bandwidthCollar;
    protected boolean compressionEnabled;
    protected CompressionLevel compressionLevel;
    // connectionId is an Integer rather than an int, so null means no id was set; TargetStateInfo,
    // by contrast, holds its id as a primitive int.
    protected Integer connectionId;
    protected long diskQueueBytes;
    protected boolean initialMirrorComplete;
    protected Guid managedConnectionId;
    // The mirror counters keep bytes remaining, sent, skipped and transmitted separately; the
    // class does not relate them to each other, and each holds whatever its setter received.
    protected long mirrorBytesRemaining;
    protected long mirrorBytesSent;
    protected long mirrorBytesSkipped;
    protected long mirrorBytesTransmitted;
    protected long mirrorOpsQueued;
    // Holds mirror progress as a permillage, or parts per thousand, so 475 reads as 47.5 percent.
    // Because it is a Short, it stays null when no value was set.
    protected Short mirrorPermillage;
    protected MirrorState mirrorState;
    protected boolean peerMemoryLow;
    // The replication counters parallel the mirror counters, with queued bytes in place of
    // remaining and skipped bytes.
    protected long replicationBytesQueued;
    protected long replicationBytesSent;
    protected long replicationBytesTransmitted;
    protected long replicationOpsQueued;
    protected ReplicationState replicationState;
    protected boolean restoring;
    protected boolean sourceAvailable;
    protected String sourceEndpoint;
    protected String sourceMachineName;
    protected DateTimeOffset startTime;
    protected boolean targetAvailable;
    protected boolean targetLoaded;
    protected String targetMachineName;
    // targetQueueBytes sits beside diskQueueBytes; both are longs, so byte counts above about 2.1
    // billion fit without overflow.
    protected long targetQueueBytes;
    protected String targetRoute;
    // A TargetStates wrapper whose names marshal as one whitespace-separated value. It stays null
    // until set, and getTargetState returns it as is without creating one.
    protected TargetStates targetState;
    // The totals are not computed from the mirror and replication counters; each holds whatever
    // its setter received.
    protected long totalBytesSent;
    protected long totalBytesTransmitted;
    protected long totalOpsQueued;
    protected TransmissionMode transmissionMode;

    // Stores the raw long with no range check, so zero and negative values are kept unchanged.
    public void setBandwidthCollar(long value) {
        this.bandwidthCollar = value;
    }

    public void setCompressionEnabled(boolean value) {
        this.compressionEnabled = value;
    }

    public void setCompressionLevel(CompressionLevel value) {
        this.compressionLevel = value;
    }

    public void setConnectionId(Integer value) {
        this.connectionId = value;
    }

    public void setDiskQueueBytes(long value) {
        this.diskQueueBytes = value;
    }

    public void setInitialMirrorComplete(boolean value) {
        this.initialMirrorComplete = value;
    }

    public Guid getManagedConnectionId() {
        return managedConnectionId;
    }

    public void setManagedConnectionId(Guid value) {
        this.managedConnectionId = value;
    }

    public void setMirrorBytesRemaining(long value) {
        this.mirrorBytesRemaining = value;
    }

    public void setMirrorBytesSent(long value) {
        this.mirrorBytesSent = value;
    }

    public void setMirrorBytesSkipped(long value) {
        this.mirrorBytesSkipped = value;
    }

    public void setMirrorBytesTransmitted(long value) {
        this.mirrorBytesTransmitted = value;
    }

    public void setMirrorOpsQueued(long value) {
        this.mirrorOpsQueued = value;
    }

    // Returns the boxed value, so callers must check for null before unboxing it to a short or
    // doing arithmetic.
    public Short getMirrorPermillage() {
        return mirrorPermillage;
    }

    public void setMirrorPermillage(Short value) {
        this.mirrorPermillage = value;
    }

    public MirrorState getMirrorState() {
        return mirrorState;
    }

    public void setMirrorState(MirrorState value) {
        this.mirrorState = value;
    }

    public boolean isPeerMemoryLow() {
        return peerMemoryLow;
    }

    public void setPeerMemoryLow(boolean value) {
        this.peerMemoryLow = value;
    }

    public void setReplicationBytesQueued(long value) {
        this.replicationBytesQueued = value;
    }

    public void setReplicationBytesSent(long value) {
        this.replicationBytesSent = value;
    }

    public void setReplicationBytesTransmitted(long value) {
        this.replicationBytesTransmitted = value;
    }

    public void setReplicationOpsQueued(long value) {
        this.replicationOpsQueued = value;
    }

    public ReplicationState getReplicationState() {
        return replicationState;
    }

    public void setReplicationState(ReplicationState value) {
        this.replicationState = value;
    }

    public boolean isRestoring() {
        return restoring;
    }

    public void setRestoring(boolean value) {
        this.restoring = value;
    }

    public boolean isSourceAvailable() {
        return sourceAvailable;
    }

    public void setSourceAvailable(boolean value) {
        this.sourceAvailable = value;
    }

    public void setSourceEndpoint(String value) {
        this.sourceEndpoint = value;
    }

    public void setSourceMachineName(String value) {
        this.sourceMachineName = value;
    }

    public void setStartTime(DateTimeOffset value) {
        this.startTime = value;
    }

    public void setTargetAvailable(boolean value) {
        this.targetAvailable = value;
    }

    public boolean isTargetLoaded() {
        return targetLoaded;
    }

    public void setTargetLoaded(boolean value) {
        this.targetLoaded = value;
    }

    public void setTargetMachineName(String value) {
        this.targetMachineName = value;
    }

    public void setTargetQueueBytes(long value) {
        this.targetQueueBytes = value;
    }

    public void setTargetRoute(String value) {
        this.targetRoute = value;
    }

    public TargetStates getTargetState() {
        return targetState;
    }

    // Stores the caller's TargetStates object itself rather than a copy, so later changes made
    // through its getValue list show up in this object's marshalled output.
    public void setTargetState(TargetStates value) {
        this.targetState = value;
    }

    public void setTotalBytesSent(long value) {
        this.totalBytesSent = value;
    }

    public void setTotalBytesTransmitted(long value) {
        this.totalBytesTransmitted = value;
    }

    public void setTotalOpsQueued(long value) {
        this.totalOpsQueued = value;
    }

    public TransmissionMode getTransmissionMode() {
        return transmissionMode;
    }

    // Accepts one of the TransmissionMode constants; a null value leaves the element out when the
    // object is marshalled.
    public void setTransmissionMode(TransmissionMode value) {
        this.transmissionMode = value;
    }

}
