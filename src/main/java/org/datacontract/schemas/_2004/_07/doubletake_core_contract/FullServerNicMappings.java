/*
 * Pairs a source NIC with a target NIC as two strings bound to XML by JAXB. It is the only class
 * here marked Serializable. serialVersionUID is fixed at 1 so that serialized instances stay
 * readable across rebuilds while the fields remain compatible.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullServerNicMappings", propOrder = {
    "sourceNic",
    "targetNic"
})
public class FullServerNicMappings implements Serializable {

    private final static long serialVersionUID = 1L;
    protected String sourceNic;
    protected String targetNic;

    public String getSourceNic() {
        return sourceNic;
    }

    public void setSourceNic(String value) {
        this.sourceNic = value;
    }

    public String getTargetNic() {
        return targetNic;
    }

    public void setTargetNic(String value) {
        this.targetNic = value;
    }

}
