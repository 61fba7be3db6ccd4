/*
 * Binds one path rule for JAXB: a path, enums that choose include or exclude and recursive or not,
 * a read-only flag and free-text metadata. The enum fields stay null when their element is
 * missing. isReadOnly is a primitive and defaults to false, so a missing flag and an explicit
 * false look the same.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PhysicalRule", propOrder = {
    "inclusion",
    "isReadOnly",
    "metadata",
    "path",
    "recursion"
})
public class PhysicalRule {

    protected InclusionMode inclusion;
    protected boolean isReadOnly;
    protected String metadata;
    protected String path;
    protected RecursionMode recursion;

    public InclusionMode getInclusion() {
        return inclusion;
    }

    public void setInclusion(InclusionMode value) {
        this.inclusion = value;
    }

    // The getter is named isIsReadOnly because the field itself starts with is, and callers must
    // use that spelling.
    public boolean isIsReadOnly() {
        return isReadOnly;
    }

    public void setIsReadOnly(boolean value) {
        this.isReadOnly = value;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String value) {
        this.metadata = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public RecursionMode getRecursion() {
        return recursion;
    }

    public void setRecursion(RecursionMode value) {
        this.recursion = value;
    }

}
