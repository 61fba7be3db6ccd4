/*
 * Names the snapshot to revert by its Guid and carries the shared SnapshotOptions for the host.
 * There are no setters, so the values come from JAXB unmarshalling.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import com.microsoft.schemas._2003._10.serialization.Guid;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SnapshotRevertOptions", propOrder = {
    "commonOptions",
    "snapshotId"
})
public class SnapshotRevertOptions {

    protected SnapshotOptions commonOptions;
    protected Guid snapshotId;

    public SnapshotOptions getCommonOptions() {
        return commonOptions;
    }

    public Guid getSnapshotId() {
        return snapshotId;
    }

}
