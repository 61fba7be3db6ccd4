/*
 * Describes one job as a whole: its Guid, its type, its JobOptions, its current JobStatus and
 * JobStatistics, its JobPersistedState, and the addressing data of its source, its target and any
 * other servers. JAXB builds the tree from XML in the listed order and callers move through it
 * with the getters, for example getStatus().getActions() for the job's action history. Setters
 * replace references without copying, so changes made to nested objects later show through this
 * instance.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import com.microsoft.schemas._2003._10.serialization.Guid;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobInfo", propOrder = {
    "id",
    "jobType",
    "options",
    "status",
    "statistics",
    "jobPersistedState",
    "otherServerNetworkIds",
    "sourceHostUri",
    "sourceManagementPort",
    "sourceNetworkId",
    "sourceUniqueId",
    "targetHostUri",
    "targetManagementPort",
    "targetNetworkId",
    "targetUniqueId"
})
public class JobInfo {

    protected Guid id;
    protected String jobType;
    // The same JobOptions type that CreateOptions carries when a job is created, so settings read
    // from here have the same shape as those sent at creation.
    protected JobOptions options;
    protected JobStatus status;
    protected JobStatistics statistics;
    protected JobPersistedState jobPersistedState;
    // A list of plain strings, separate from the single source and target network ids below.
    protected ArrayOfstring otherServerNetworkIds;
    protected String sourceHostUri;
    // Boxed, so null means no management port was reported, which is different from port 0.
    protected Integer sourceManagementPort;
    protected String sourceNetworkId;
    protected String sourceUniqueId;
    protected String targetHostUri;
    // Boxed for the same reason as sourceManagementPort.
    protected Integer targetManagementPort;
    protected String targetNetworkId;
    protected String targetUniqueId;

    public Guid getId() {
        return id;
    }

    public void setId(Guid value) {
        this.id = value;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String value) {
        this.jobType = value;
    }

    public JobOptions getOptions() {
        return options;
    }

    public void setOptions(JobOptions value) {
        this.options = value;
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus value) {
        this.status = value;
    }

    public JobStatistics getStatistics() {
        return statistics;
    }

    public void setStatistics(JobStatistics value) {
        this.statistics = value;
    }

    public JobPersistedState getJobPersistedState() {
        return jobPersistedState;
    }

    public void setJobPersistedState(JobPersistedState value) {
        this.jobPersistedState = value;
    }

    public ArrayOfstring getOtherServerNetworkIds() {
        return otherServerNetworkIds;
    }

    public void setOtherServerNetworkIds(ArrayOfstring value) {
        this.otherServerNetworkIds = value;
    }

    public String getSourceHostUri() {
        return sourceHostUri;
    }

    public void setSourceHostUri(String value) {
        this.sourceHostUri = value;
    }

    public Integer getSourceManagementPort() {
        return sourceManagementPort;
    }

    public void setSourceManagementPort(Integer value) {
        this.sourceManagementPort = value;
    }

    public String getSourceNetworkId() {
        return sourceNetworkId;
    }

    public void setSourceNetworkId(String value) {
        this.sourceNetworkId = value;
    }

    public String getSourceUniqueId() {
        return sourceUniqueId;
    }

    public void setSourceUniqueId(String value) {
        this.sourceUniqueId = value;
    }

    public String getTargetHostUri() {
        return targetHostUri;
    }

    public void setTargetHostUri(String value) {
        this.targetHostUri = value;
    }

    public Integer getTargetManagementPort() {
        return targetManagementPort;
    }

    public void setTargetManagementPort(Integer value) {
        this.targetManagementPort = value;
    }

    public String getTargetNetworkId() {
        return targetNetworkId;
    }

    public void setTargetNetworkId(String value) {
        this.targetNetworkId = value;
    }

    public String getTargetUniqueId() {
        return targetUniqueId;
    }

    public void setTargetUniqueId(String value) {
        this.targetUniqueId = value;
    }

}
