/*
 * Wraps a list of TargetStateInfo elements. On an empty wrapper the getter stores and returns a
 * new empty ArrayList, so iteration needs no null check.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfTargetStateInfo", propOrder = {
    "targetStateInfo"
})
public class ArrayOfTargetStateInfo {

    protected List<TargetStateInfo> targetStateInfo;

    public List<TargetStateInfo> getTargetStateInfo() {
        if (targetStateInfo == null) {
            targetStateInfo = new ArrayList<TargetStateInfo>();
        }
        return this.targetStateInfo;
    }

}
