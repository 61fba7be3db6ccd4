/*
 * JAXB holder with one flag for powering up the replica after failover. The flag is primitive, so
 * it is false unless set.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VRAWorkloadCustomizationOptions", propOrder = {
    "powerupReplicaAfterFailover"
})
public class VRAWorkloadCustomizationOptions {

    protected boolean powerupReplicaAfterFailover;

    public void setPowerupReplicaAfterFailover(boolean value) {
        this.powerupReplicaAfterFailover = value;
    }

}
