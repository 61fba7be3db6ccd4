/*
 * JAXB type describing a workload by its type name and its physical rules.
 */
package org.datacontract.schemas._2004._07.doubletake_common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Workload", propOrder = {
    "physicalRules",
    "workloadTypeName"
})
public class Workload {

    protected ArrayOfPhysicalRule physicalRules;
    // Has no setter, so only unmarshalling fills it, writing the field directly.
    protected String workloadTypeName;

    // Returns null when no rules element was received.
    public ArrayOfPhysicalRule getPhysicalRules() {
        return physicalRules;
    }

    public void setPhysicalRules(ArrayOfPhysicalRule value) {
        this.physicalRules = value;
    }

    public String getWorkloadTypeName() {
        return workloadTypeName;
    }

}
