/*
 * Holds SnapshotEntry items for JAXB. getSnapshotEntry never returns null, and edits to the list
 * it returns change what this object marshals.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfSnapshotEntry", propOrder = {
    "snapshotEntry"
})
public class ArrayOfSnapshotEntry {

    protected List<SnapshotEntry> snapshotEntry;

    public List<SnapshotEntry> getSnapshotEntry() {
        if (snapshotEntry == null) {
            snapshotEntry = new ArrayList<SnapshotEntry>();
        }
        return this.snapshotEntry;
    }

}
