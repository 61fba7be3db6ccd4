/*
 * Lists ping methods as strings that JAXB writes together as one space-separated value. getValue
 * never returns null: it makes an empty list on first call and returns the same live list, which
 * callers change directly.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PingMethods", propOrder = {
    "value"
})
public class PingMethods {

    @XmlValue
    protected List<String> value;

    public List<String> getValue() {
        if (value == null) {
            value = new ArrayList<String>();
        }
        return this.value;
    }

}
