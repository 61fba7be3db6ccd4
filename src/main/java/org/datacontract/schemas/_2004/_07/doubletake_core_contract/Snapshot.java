/*
 * Holds one snapshot record for XML binding: when it was created, the options used to create it,
 * its own and parent Guids, and the creation outcome. FIELD access is selected, so JAXB reads and
 * writes the protected fields directly. The getters and setters are plain accessors with no
 * checks, and any field left unset stays null.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import com.microsoft.schemas._2003._10.serialization.Guid;
import org.datacontract.schemas._2004._07.system.DateTimeOffset;

/**
 * propOrder fixes the element order on the wire and must name every bound field exactly, so adding
 * or renaming a field means updating this list too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Snapshot", propOrder = {
    "createTime",
    "options",
    "parentId",
    "result",
    "snapshotId"
})
public class Snapshot {

    protected DateTimeOffset createTime;
    protected SnapshotCreateOptions options;
    protected Guid parentId;
    protected SnapshotCreationResult result;
    protected Guid snapshotId;

    public DateTimeOffset getCreateTime() {
        return createTime;
    }

    public void setCreateTime(DateTimeOffset value) {
        this.createTime = value;
    }

    public SnapshotCreateOptions getOptions() {
        return options;
    }

    public void setOptions(SnapshotCreateOptions value) {
        this.options = value;
    }

    public Guid getParentId() {
        return parentId;
    }

    public void setParentId(Guid value) {
        this.parentId = value;
    }

    public SnapshotCreationResult getResult() {
        return result;
    }

    public void setResult(SnapshotCreationResult value) {
        this.result = value;
    }

    public Guid getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(Guid value) {
        this.snapshotId = value;
    }

}
