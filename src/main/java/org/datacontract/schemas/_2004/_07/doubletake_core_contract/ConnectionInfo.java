/*
 * Holds one connection's data for JAXB: its configuration, a Guid, a source name, statistics and a
 * status, each with a plain getter and setter. With field access, JAXB reads and writes the
 * protected fields directly. The accessors add no checks, so any field can stay null when its
 * element is absent or never set.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import com.microsoft.schemas._2003._10.serialization.Guid;

/**
 * propOrder fixes the XML element order to the listed field names, so renaming or adding a field
 * means updating this list as well.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionInfo", propOrder = {
    "configuration",
    "guid",
    "sourceName",
    "statistics",
    "status"
})
public class ConnectionInfo {

    protected ConnectionConfiguration configuration;
    protected Guid guid;
    protected String sourceName;
    protected ConnectionStatistics statistics;
    protected ConnectionStatus status;

    public ConnectionConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ConnectionConfiguration value) {
        this.configuration = value;
    }

    public Guid getGuid() {
        return guid;
    }

    public void setGuid(Guid value) {
        this.guid = value;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String value) {
        this.sourceName = value;
    }

    public ConnectionStatistics getStatistics() {
        return statistics;
    }

    public void setStatistics(ConnectionStatistics value) {
        this.statistics = value;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public void setStatus(ConnectionStatus value) {
        this.status = value;
    }

}
