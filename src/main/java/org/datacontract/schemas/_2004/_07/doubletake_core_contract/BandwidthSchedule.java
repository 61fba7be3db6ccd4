/*
 * Groups the bandwidth settings of one schedule: the current entry, the list of scheduled entries,
 * a BandwidthScheduleMode and the list of specifications. Only current has a getter. Callers set
 * entries, mode and specifications, and those values reach the XML through field access.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BandwidthSchedule", propOrder = {
    "current",
    "entries",
    "mode",
    "specifications"
})
public class BandwidthSchedule {

    protected BandwidthScheduleEntry current;
    protected ArrayOfBandwidthScheduleEntry entries;
    // When mode is unset it is null, which JAXB by default marshals as no mode element rather than
    // as NOT_LIMITED.
    protected BandwidthScheduleMode mode;
    protected ArrayOfBandwidthSpecification specifications;

    public BandwidthScheduleEntry getCurrent() {
        return current;
    }

    public void setCurrent(BandwidthScheduleEntry value) {
        this.current = value;
    }

    public void setEntries(ArrayOfBandwidthScheduleEntry value) {
        this.entries = value;
    }

    public void setMode(BandwidthScheduleMode value) {
        this.mode = value;
    }

    public void setSpecifications(ArrayOfBandwidthSpecification value) {
        this.specifications = value;
    }

}
