/*
 * Describes the live state of a connection: whether it is alive, mirroring and restore flags,
 * mirror, replication and target states, start time and transmission mode. JAXB fills and writes
 * the fields directly. Some values have setters, while initialMirrorComplete, peerMemoryLow,
 * restoring and startTime have only getters here.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.datacontract.schemas._2004._07.system.DateTimeOffset;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionStatus", propOrder = {
    "alive",
    "initialMirrorComplete",
    "isRestoreRequired",
    "mirrorState",
    "peerMemoryLow",
    "replicationState",
    "restoring",
    "startTime",
    "targetState",
    "transmissionMode"
})
public class ConnectionStatus {

    // The boolean flags are primitives that default to false, so a status built without data
    // reports not alive and no mirror complete.
    protected boolean alive;
    protected boolean initialMirrorComplete;
    protected boolean isRestoreRequired;
    // Enum-typed states are null until set or unmarshalled, and JAXB maps each element's text to a
    // constant through its @XmlEnumValue.
    protected MirrorState mirrorState;
    protected boolean peerMemoryLow;
    protected ReplicationState replicationState;
    protected boolean restoring;
    protected DateTimeOffset startTime;
    protected TargetStates targetState;
    protected TransmissionMode transmissionMode;

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean value) {
        this.alive = value;
    }

    public boolean isInitialMirrorComplete() {
        return initialMirrorComplete;
    }

    // The doubled prefix comes from applying the boolean is-getter convention to a field already
    // named isRestoreRequired.
    public boolean isIsRestoreRequired() {
        return isRestoreRequired;
    }

    public void setIsRestoreRequired(boolean value) {
        this.isRestoreRequired = value;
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

    public ReplicationState getReplicationState() {
        return replicationState;
    }

    public void setReplicationState(ReplicationState value) {
        this.replicationState = value;
    }

    public boolean isRestoring() {
        return restoring;
    }

    public DateTimeOffset getStartTime() {
        return startTime;
    }

    public TargetStates getTargetState() {
        return targetState;
    }

    public void setTargetState(TargetStates value) {
        this.targetState = value;
    }

    public TransmissionMode getTransmissionMode() {
        return transmissionMode;
    }

    public void setTransmissionMode(TransmissionMode value) {
        this.transmissionMode = value;
    }

}
