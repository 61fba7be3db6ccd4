/*
 * Pairs two ints, algorithm and level, bound by JAXB through field access. Both default to 0 when
 * their elements are missing, and no range is enforced on either.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompressionLevel", propOrder = {
    "algorithm",
    "level"
})
public class CompressionLevel {

    protected int algorithm;
    protected int level;

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int value) {
        this.algorithm = value;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int value) {
        this.level = value;
    }

}
