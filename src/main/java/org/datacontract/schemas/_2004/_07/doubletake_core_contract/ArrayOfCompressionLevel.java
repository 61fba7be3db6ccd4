/*
 * Wraps a list of CompressionLevel elements. JAXB fills the field during unmarshalling, and
 * getCompressionLevel replaces a null field with a new empty list so callers can iterate without a
 * null check.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfCompressionLevel", propOrder = {
    "compressionLevel"
})
public class ArrayOfCompressionLevel {

    protected List<CompressionLevel> compressionLevel;

    public List<CompressionLevel> getCompressionLevel() {
        if (compressionLevel == null) {
            compressionLevel = new ArrayList<CompressionLevel>();
        }
        return this.compressionLevel;
    }

}
