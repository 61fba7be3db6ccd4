/*
 * Describes how a failover is carried out: what happens to the data, the live or test mode, the
 * failover type and a flag asking for a test failover. JAXB maps the four fields in the listed
 * order.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverDataAction;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FailoverOptions", propOrder = {
    "failoverDataAction",
    "failoverMode",
    "failoverType",
    "performTestFailover"
})
public class FailoverOptions {

    protected FailoverDataAction failoverDataAction;
    protected FailoverMode failoverMode;
    protected FailoverType failoverType;
    // Stored separately from failoverMode; the class does not keep this flag in step with a TEST
    // mode.
    protected boolean performTestFailover;

    public FailoverDataAction getFailoverDataAction() {
        return failoverDataAction;
    }

    public void setFailoverDataAction(FailoverDataAction value) {
        this.failoverDataAction = value;
    }

    public FailoverMode getFailoverMode() {
        return failoverMode;
    }

    public void setFailoverMode(FailoverMode value) {
        this.failoverMode = value;
    }

    public void setFailoverType(FailoverType value) {
        this.failoverType = value;
    }

    public void setPerformTestFailover(boolean value) {
        this.performTestFailover = value;
    }

}
