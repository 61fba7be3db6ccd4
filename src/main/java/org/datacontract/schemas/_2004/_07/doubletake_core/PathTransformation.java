/*
 * Pairs a source path with a target path as one JAXB element. Both are free strings, and nothing
 * checks that they are set or that they differ. An absent element leaves its field null.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PathTransformation", propOrder = {
    "sourcePath",
    "targetPath"
})
public class PathTransformation {

    protected String sourcePath;
    protected String targetPath;

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String value) {
        this.sourcePath = value;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String value) {
        this.targetPath = value;
    }

}
