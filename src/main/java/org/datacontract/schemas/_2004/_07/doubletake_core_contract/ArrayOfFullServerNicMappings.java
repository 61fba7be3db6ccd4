/*
 * Wraps a list of FullServerNicMappings and can also be written with Java serialization. The
 * getter creates the list lazily and returns the live instance.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfFullServerNicMappings", propOrder = {
    "fullServerNicMappings"
})
public class ArrayOfFullServerNicMappings implements Serializable {

    // A fixed serialVersionUID keeps serialized streams readable across recompiles while the
    // fields stay compatible. The list's elements must themselves be Serializable, or writing
    // fails with NotSerializableException.
    private final static long serialVersionUID = 1L;
    protected List<FullServerNicMappings> fullServerNicMappings;

    public List<FullServerNicMappings> getFullServerNicMappings() {
        if (fullServerNicMappings == null) {
            fullServerNicMappings = new ArrayList<FullServerNicMappings>();
        }
        return this.fullServerNicMappings;
    }

}
