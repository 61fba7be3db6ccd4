/*
 * Pairs an activity status entry with a single snapshot and a list of snapshots for XML binding.
 * The snapshot and list fields are filled through the setters or by JAXB through field access, and
 * either may stay null.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import tasks.common.doubletake.ActivityStatusEntry;

/**
 * Elements are written in propOrder order: the status entry first, then the single snapshot, then
 * the list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SnapshotActivityStatus", propOrder = {
    "activityStatusEntry",
    "snapshot",
    "snapshotList"
})
public class SnapshotActivityStatus {

    protected ActivityStatusEntry activityStatusEntry;
    protected Snapshot snapshot;
    protected ArrayOfSnapshot snapshotList;

    public ActivityStatusEntry getActivityStatusEntry() {
        return activityStatusEntry;
    }

    public void setActivityStatusEntry(ActivityStatusEntry value) {
        this.activityStatusEntry = value;
    }

    public void setSnapshot(Snapshot value) {
        this.snapshot = value;
    }

    public void setSnapshotList(ArrayOfSnapshot value) {
        this.snapshotList = value;
    }

}
