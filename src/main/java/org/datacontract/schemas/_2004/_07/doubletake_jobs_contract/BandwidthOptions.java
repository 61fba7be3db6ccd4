/*
 * JAXB holder for a bandwidth limit and a schedule mode; Java code here can read both values but
 * set neither.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.BandwidthScheduleMode;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BandwidthOptions", propOrder = {
    "limit",
    "mode"
})
public class BandwidthOptions {

    // A boxed Long, so an absent limit is null; unboxing it to long without a check throws
    // NullPointerException.
    protected Long limit;
    protected BandwidthScheduleMode mode;

    public Long getLimit() {
        return limit;
    }

    public BandwidthScheduleMode getMode() {
        return mode;
    }

}
