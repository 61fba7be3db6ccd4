/*
 * List wrapper for UVRAVolumePersistedState records, bound by JAXB as one repeated element.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfUVRAVolumePersistedState", propOrder = {
    "uvraVolumePersistedState"
})
public class ArrayOfUVRAVolumePersistedState {

    // Under field access, JAXB takes the element name from this field, not from the capitalised
    // getter name.
    protected List<UVRAVolumePersistedState> uvraVolumePersistedState;

    // Creates the list on first call and keeps it; it never returns null, and changes to the
    // returned list persist.
    public List<UVRAVolumePersistedState> getUVRAVolumePersistedState() {
        if (uvraVolumePersistedState == null) {
            uvraVolumePersistedState = new ArrayList<UVRAVolumePersistedState>();
        }
        return this.uvraVolumePersistedState;
    }

}
