/*
 * JAXB wrapper for the physical rules of a Workload.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPhysicalRule", propOrder = {
    "physicalRule"
})
public class ArrayOfPhysicalRule {

    protected List<PhysicalRule> physicalRule;

    // Creates the list on demand, so it is never null, and returns the live instance.
    public List<PhysicalRule> getPhysicalRule() {
        if (physicalRule == null) {
            physicalRule = new ArrayList<PhysicalRule>();
        }
        return this.physicalRule;
    }

}
