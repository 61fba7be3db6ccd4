/*
 * JAXB holder for a job's state: an error flag and a string level. Java code here can set both but
 * read back only the level.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobState", propOrder = {
    "hasError",
    "highLevel"
})
public class JobState {

    // Primitive, so it defaults to false and is always written out, even when no caller set it.
    protected boolean hasError;
    protected String highLevel;

    public void setHasError(boolean value) {
        this.hasError = value;
    }

    public String getHighLevel() {
        return highLevel;
    }

    public void setHighLevel(String value) {
        this.highLevel = value;
    }

}
