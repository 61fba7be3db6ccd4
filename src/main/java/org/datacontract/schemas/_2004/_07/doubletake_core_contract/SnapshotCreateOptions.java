/*
 * Carries the settings for creating a snapshot: a name, comment, reason, job type, target state
 * and a shared SnapshotOptions block with host and job details. JAXB binds the fields directly,
 * and callers fill them through the setters before the object is marshalled.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SnapshotCreateOptions", propOrder = {
    "comment",
    "commonOptions",
    "jobType",
    "name",
    "reason",
    "targetState"
})
public class SnapshotCreateOptions {

    protected String comment;
    protected SnapshotOptions commonOptions;
    // jobType has a getter but no setter, so unless it is unmarshalled or the protected field is
    // assigned, it stays null.
    protected String jobType;
    protected String name;
    protected SnapshotCreationReason reason;
    protected TargetStates targetState;

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public SnapshotOptions getCommonOptions() {
        return commonOptions;
    }

    public void setCommonOptions(SnapshotOptions value) {
        this.commonOptions = value;
    }

    public String getJobType() {
        return jobType;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public SnapshotCreationReason getReason() {
        return reason;
    }

    public void setReason(SnapshotCreationReason value) {
        this.reason = value;
    }

    public void setTargetState(TargetStates value) {
        this.targetState = value;
    }

}
