/*
 * JAXB type describing one activation code: its text, attributes, expiry, product and status
 * flags. Only isExpired and isValid have setters; unmarshalling fills the rest by writing the
 * fields directly.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivationCode", propOrder = {
    "attributes",
    "code",
    "expirationDate",
    "isEvaluation",
    "isExpired",
    "isNodeLocked",
    "isValid",
    "productCode",
    "productName"
})
public class ActivationCode {

    protected ArrayOfActivationAttribute attributes;
    protected String code;
    protected XMLGregorianCalendar expirationDate;
    // The field names already start with "is", so the getters become isIsX(). Because they return
    // primitive boolean, Introspector reports them as properties named isEvaluation and so on.
    protected boolean isEvaluation;
    protected boolean isExpired;
    protected boolean isNodeLocked;
    protected boolean isValid;
    // An Integer, so an absent product code is null rather than 0.
    protected Integer productCode;
    protected String productName;

    public ArrayOfActivationAttribute getAttributes() {
        return attributes;
    }

    public String getCode() {
        return code;
    }

    public XMLGregorianCalendar getExpirationDate() {
        return expirationDate;
    }

    public boolean isIsEvaluation() {
        return isEvaluation;
    }

    public boolean isIsExpired() {
        return isExpired;
    }

    public void setIsExpired(boolean value) {
        this.isExpired = value;
    }

    public boolean isIsNodeLocked() {
        return isNodeLocked;
    }

    public boolean isIsValid() {
        return isValid;
    }

    public void setIsValid(boolean value) {
        this.isValid = value;
    }

    public Integer getProductCode() {
        return productCode;
    }

    public String getProductName() {
        return productName;
    }

}
