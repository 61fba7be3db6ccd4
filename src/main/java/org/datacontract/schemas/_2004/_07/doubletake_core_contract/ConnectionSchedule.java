/*
 * Groups a connection's bandwidth, orphans and verify schedules into one JAXB-bound object,
 * serialized in that fixed order. Each part is a separate reference that stays null until set, so
 * callers of getBandwidth or getOrphans must check for null before reading through them.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionSchedule", propOrder = {
    "bandwidth",
    "orphans",
    "verify"
})
public class ConnectionSchedule {

    protected BandwidthSchedule bandwidth;
    protected OrphansSchedule orphans;
    protected VerifySchedule verify;

    public BandwidthSchedule getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(BandwidthSchedule value) {
        this.bandwidth = value;
    }

    public OrphansSchedule getOrphans() {
        return orphans;
    }

    public void setOrphans(OrphansSchedule value) {
        this.orphans = value;
    }

    public void setVerify(VerifySchedule value) {
        this.verify = value;
    }

}
