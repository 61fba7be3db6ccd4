/*
 * Wraps the Snapshot elements of one XML array. getSnapshot returns the live backing list,
 * creating an empty one if JAXB left the field null.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfSnapshot", propOrder = {
    "snapshot"
})
public class ArrayOfSnapshot {

    protected List<Snapshot> snapshot;

    public List<Snapshot> getSnapshot() {
        if (snapshot == null) {
            snapshot = new ArrayList<Snapshot>();
        }
        return this.snapshot;
    }

}
