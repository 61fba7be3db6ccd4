/*
 * Wraps a list of ExtendedLowLevelState entries so that they marshal as repeated child elements
 * inside one container element.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfExtendedLowLevelState", propOrder = {
    "extendedLowLevelState"
})
public class ArrayOfExtendedLowLevelState {

    protected List<ExtendedLowLevelState> extendedLowLevelState;

    // Creates the list on first access and returns the live list, so it never returns null and
    // callers add or remove entries through it.
    public List<ExtendedLowLevelState> getExtendedLowLevelState() {
        if (extendedLowLevelState == null) {
            extendedLowLevelState = new ArrayList<ExtendedLowLevelState>();
        }
        return this.extendedLowLevelState;
    }

}
