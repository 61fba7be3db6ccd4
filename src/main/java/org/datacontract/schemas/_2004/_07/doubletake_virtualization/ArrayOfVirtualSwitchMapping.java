/*
 * List wrapper for VirtualSwitchMapping pairs, bound by JAXB as one repeated element; it has no
 * setter, so entries go in through the getter's live list.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVirtualSwitchMapping", propOrder = {
    "virtualSwitchMapping"
})
public class ArrayOfVirtualSwitchMapping {

    protected List<VirtualSwitchMapping> virtualSwitchMapping;

    // Never returns null: a missing list is replaced by an empty ArrayList, and that list is kept
    // and returned on every later call.
    public List<VirtualSwitchMapping> getVirtualSwitchMapping() {
        if (virtualSwitchMapping == null) {
            virtualSwitchMapping = new ArrayList<VirtualSwitchMapping>();
        }
        return this.virtualSwitchMapping;
    }

}
