/*
 * Describes how a core monitor runs: its monitor configuration, a total allowed time as a
 * serialized Duration, and a flag that says whether that time limit applies. JAXB maps the three
 * fields in order; the getters and setters read and replace them with no checks.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import com.microsoft.schemas._2003._10.serialization.Duration;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MonitorConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoreMonitorOptions", propOrder = {
    "monitorConfiguration",
    "totalTimeAllowed",
    "useTotalTimeAllowed"
})
public class CoreMonitorOptions {

    protected MonitorConfiguration monitorConfiguration;
    protected Duration totalTimeAllowed;
    // Set on its own, independently of totalTimeAllowed; nothing in this class keeps the two
    // consistent, so a limit can be stored while the flag is false.
    protected boolean useTotalTimeAllowed;

    public MonitorConfiguration getMonitorConfiguration() {
        return monitorConfiguration;
    }

    public void setMonitorConfiguration(MonitorConfiguration value) {
        this.monitorConfiguration = value;
    }

    public Duration getTotalTimeAllowed() {
        return totalTimeAllowed;
    }

    public void setTotalTimeAllowed(Duration value) {
        this.totalTimeAllowed = value;
    }

    public boolean isUseTotalTimeAllowed() {
        return useTotalTimeAllowed;
    }

    public void setUseTotalTimeAllowed(boolean value) {
        this.useTotalTimeAllowed = value;
    }

}
