/*
 * Carries a suggested failover setup: the FailoverOptions to use, whether a test failover is
 * supported, the available snapshots, and two flags for warnings to the user. Only setters are
 * declared, so Java code fills it and JAXB reads the fields directly when marshalling it into a
 * reply.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfSnapshotEntry;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecommendedFailoverOptions", propOrder = {
    "failoverOptions",
    "isTestFailoverSupported",
    "snapshots",
    "warnUserOfInconsistentProtectionData",
    "warningTextTestFailover"
})
public class RecommendedFailoverOptions {

    protected FailoverOptions failoverOptions;
    // Primitive, so it reads as false until set; it stays separate from performTestFailover inside
    // failoverOptions, and nothing here keeps the two consistent.
    protected boolean isTestFailoverSupported;
    protected ArrayOfSnapshotEntry snapshots;
    protected boolean warnUserOfInconsistentProtectionData;
    // Despite the text-like name, this is a boolean flag and holds no warning text.
    protected boolean warningTextTestFailover;

    public void setFailoverOptions(FailoverOptions value) {
        this.failoverOptions = value;
    }

    public void setIsTestFailoverSupported(boolean value) {
        this.isTestFailoverSupported = value;
    }

    public void setSnapshots(ArrayOfSnapshotEntry value) {
        this.snapshots = value;
    }

    public void setWarnUserOfInconsistentProtectionData(boolean value) {
        this.warnUserOfInconsistentProtectionData = value;
    }

    public void setWarningTextTestFailover(boolean value) {
        this.warningTextTestFailover = value;
    }

}
