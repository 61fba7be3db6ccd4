/*
 * Wraps a list of BandwidthScheduleEntry for JAXB. The getter creates an empty ArrayList on its
 * first call and returns that live list, so callers add entries to it instead of setting a new
 * one.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfBandwidthScheduleEntry", propOrder = {
    "bandwidthScheduleEntry"
})
public class ArrayOfBandwidthScheduleEntry {

    protected List<BandwidthScheduleEntry> bandwidthScheduleEntry;

    public List<BandwidthScheduleEntry> getBandwidthScheduleEntry() {
        if (bandwidthScheduleEntry == null) {
            bandwidthScheduleEntry = new ArrayList<BandwidthScheduleEntry>();
        }
        return this.bandwidthScheduleEntry;
    }

}
