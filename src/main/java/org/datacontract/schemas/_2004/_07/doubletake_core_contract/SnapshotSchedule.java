/*
 * Declares an empty XML-bound type named SnapshotSchedule; it has no fields, so it marshals with
 * no content.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SnapshotSchedule")
public class SnapshotSchedule {

}
