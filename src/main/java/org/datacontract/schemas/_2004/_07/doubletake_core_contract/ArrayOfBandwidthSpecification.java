/*
 * Holds the BandwidthSpecification elements of one XML array. There is no setter: the getter never
 * returns null, because it creates the list lazily. Changes made to the returned list are what
 * later marshal.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfBandwidthSpecification", propOrder = {
    "bandwidthSpecification"
})
public class ArrayOfBandwidthSpecification {

    protected List<BandwidthSpecification> bandwidthSpecification;

    public List<BandwidthSpecification> getBandwidthSpecification() {
        if (bandwidthSpecification == null) {
            bandwidthSpecification = new ArrayList<BandwidthSpecification>();
        }
        return this.bandwidthSpecification;
    }

}
