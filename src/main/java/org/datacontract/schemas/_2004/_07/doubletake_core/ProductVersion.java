/*
 * Holds the five int parts of a version for JAXB. propOrder writes them in the sequence build,
 * hotfix, major, minor, servicePack, which is not major-then-minor order.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductVersion", propOrder = {
    "build",
    "hotfix",
    "major",
    "minor",
    "servicePack"
})
public class ProductVersion {

    // Primitive ints default to 0, so any missing part reads as 0. For example, if only major 7 is
    // given, the result is major 7 with minor, build, hotfix and servicePack all 0.
    protected int build;
    protected int hotfix;
    protected int major;
    protected int minor;
    protected int servicePack;

    public void setBuild(int value) {
        this.build = value;
    }

    public void setHotfix(int value) {
        this.hotfix = value;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int value) {
        this.major = value;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int value) {
        this.minor = value;
    }

    public int getServicePack() {
        return servicePack;
    }

    public void setServicePack(int value) {
        this.servicePack = value;
    }

}
