/*
 * Adds no fields of its own, but gives VolumeOptions the distinct XML type name PhysicalVolume, so
 * that type name, rather than the parent's, is what JAXB writes.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PhysicalVolume")
public class PhysicalVolume extends VolumeOptions {

}
