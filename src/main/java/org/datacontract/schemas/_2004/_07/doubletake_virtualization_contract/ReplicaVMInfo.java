/*
 * JAXB holder for replica VM settings: CPU count, display name, memory, operating system, path,
 * prestage folder, run-once command and system directory. Fields are bound directly in propOrder
 * sequence. Accessors only store and return values, with no validation.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplicaVMInfo", propOrder = {
    "cpus",
    "displayName",
    "memory",
    "operatingSystem",
    "path",
    "prestageFolder",
    "runOnceAtStartup",
    "systemDirectory"
})
public class ReplicaVMInfo {

    // Boxed Integer, so an unset CPU count is null; unboxing it without a null check throws
    // NullPointerException.
    protected Integer cpus;
    protected String displayName;
    // Unlike cpus, memory is a primitive long, so it reads 0 when unset and is always marshalled.
    protected long memory;
    protected String operatingSystem;
    protected String path;
    protected String prestageFolder;
    protected String runOnceAtStartup;
    protected String systemDirectory;

    public Integer getCpus() {
        return cpus;
    }

    public void setCpus(Integer value) {
        this.cpus = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public long getMemory() {
        return memory;
    }

    public void setMemory(long value) {
        this.memory = value;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String value) {
        this.operatingSystem = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public void setPrestageFolder(String value) {
        this.prestageFolder = value;
    }

    // Returns null unless unmarshalling filled it; Java code here has no setter for this field.
    public String getRunOnceAtStartup() {
        return runOnceAtStartup;
    }

    public void setSystemDirectory(String value) {
        this.systemDirectory = value;
    }

}
