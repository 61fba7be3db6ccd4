/*
 * Describes one connection as bound by JAXB. It holds a bandwidth collar, a compression switch
 * with a nested CompressionLevel, an optional connection id, the replication set name, source and
 * target routes, the target name and a target-loaded flag. Field access binds every propOrder
 * entry in both directions, so bandwidthCollar, compressionEnabled and targetLoaded round-trip
 * even though they have only getters.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionConfiguration", propOrder = {
    "bandwidthCollar",
    "compressionEnabled",
    "compressionLevel",
    "connectionId",
    "replicationSet",
    "sourceRoute",
    "targetLoaded",
    "targetName",
    "targetRoute"
})
public class ConnectionConfiguration {

    // bandwidthCollar is a primitive long, so a missing element reads as 0 and cannot be told
    // apart from an explicit 0.
    protected long bandwidthCollar;
    protected boolean compressionEnabled;
    protected CompressionLevel compressionLevel;
    // connectionId is a boxed Integer, so null means no id was given. compressionEnabled and
    // targetLoaded, by contrast, default to false.
    protected Integer connectionId;
    protected String replicationSet;
    protected String sourceRoute;
    protected boolean targetLoaded;
    protected String targetName;
    protected String targetRoute;

    public long getBandwidthCollar() {
        return bandwidthCollar;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public CompressionLevel getCompressionLevel() {
        return compressionLevel;
    }

    public void setCompressionLevel(CompressionLevel value) {
        this.compressionLevel = value;
    }

    public Integer getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(Integer value) {
        this.connectionId = value;
    }

    public String getReplicationSet() {
        return replicationSet;
    }

    public void setReplicationSet(String value) {
        this.replicationSet = value;
    }

    public String getSourceRoute() {
        return sourceRoute;
    }

    public void setSourceRoute(String value) {
        this.sourceRoute = value;
    }

    public boolean isTargetLoaded() {
        return targetLoaded;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String value) {
        this.targetName = value;
    }

    public String getTargetRoute() {
        return targetRoute;
    }

    public void setTargetRoute(String value) {
        this.targetRoute = value;
    }

}
