/*
 * Empty JAXB type for the CommonFault schema type, shared by many operations' fault exceptions.
 */
package com.doubletake.common.contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommonFault")
public class CommonFault {

}
