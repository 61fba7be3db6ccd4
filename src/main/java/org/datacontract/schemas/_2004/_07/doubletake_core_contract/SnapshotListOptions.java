/*
 * Describes a filter for listing snapshots: shared host options plus creation time, a time range,
 * job type, reason, result and whether cached data may be used. Apart from commonOptions, these
 * values have only getters, so they arrive through JAXB unmarshalling and stay null when their
 * elements are missing.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import com.microsoft.schemas._2003._10.serialization.Duration;
import org.datacontract.schemas._2004._07.system.DateTimeOffset;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SnapshotListOptions", propOrder = {
    "commonOptions",
    "createTime",
    "createTimeRange",
    "fromCache",
    "jobType",
    "reason",
    "result"
})
public class SnapshotListOptions {

    protected SnapshotOptions commonOptions;
    protected DateTimeOffset createTime;
    protected Duration createTimeRange;
    protected Boolean fromCache;
    protected String jobType;
    protected SnapshotCreationReason reason;
    protected SnapshotCreationResult result;

    public SnapshotOptions getCommonOptions() {
        return commonOptions;
    }

    public void setCommonOptions(SnapshotOptions value) {
        this.commonOptions = value;
    }

    public DateTimeOffset getCreateTime() {
        return createTime;
    }

    public Duration getCreateTimeRange() {
        return createTimeRange;
    }

    // Returns the boxed Boolean, which is null when unset; unboxing it into a boolean without a
    // null check throws NullPointerException.
    public Boolean isFromCache() {
        return fromCache;
    }

    public String getJobType() {
        return jobType;
    }

    public SnapshotCreationReason getReason() {
        return reason;
    }

    public SnapshotCreationResult getResult() {
        return result;
    }

}
