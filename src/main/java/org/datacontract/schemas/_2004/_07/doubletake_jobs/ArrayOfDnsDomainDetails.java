/*
 * Declares an XML-bound type named ArrayOfDnsDomainDetails that has no fields, so it marshals as
 * an empty element.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDnsDomainDetails")
public class ArrayOfDnsDomainDetails {

}
