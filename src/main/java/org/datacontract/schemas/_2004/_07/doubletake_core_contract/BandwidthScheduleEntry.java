/*
 * Holds one bandwidth limit entry: a primitive isUnlimited flag and a boxed limit. Because limit
 * is a Long it can be null, which tells a missing limit apart from a limit of 0.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BandwidthScheduleEntry", propOrder = {
    "isUnlimited",
    "limit"
})
public class BandwidthScheduleEntry {

    protected boolean isUnlimited;
    protected Long limit;

    public void setIsUnlimited(boolean value) {
        this.isUnlimited = value;
    }

    public void setLimit(Long value) {
        this.limit = value;
    }

}
