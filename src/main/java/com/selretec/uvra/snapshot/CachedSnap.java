package com.selretec.uvra.snapshot;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.datacontract.schemas._2004._07.doubletake_core_contract.Snapshot;

/**
 * Fields are bound directly by JAXB, and propOrder fixes the XML element order as snap then uri,
 * so renaming a field also means changing its propOrder entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CachedSnap", namespace = "http://com.selretec.uvra.snapshot", propOrder = {
    "snap",
    "uri"
})
public class CachedSnap implements Serializable {

    private final static long serialVersionUID = 1L;
    // nillable means a null snap is written as an explicit nil element rather than left out, and
    // the same applies to uri.
    @XmlElement(nillable = true)
    protected Snapshot snap;
    @XmlElement(nillable = true)
    protected String uri;

    /**
     * Gets the value of the snap property.
     * 
     * @return
     *     possible object is
     *     {@link Snapshot }
     *     
     */
    public Snapshot getSnap() {
        return snap;
    }

    /**
     * Sets the value of the snap property.
     * 
     * @param value
     *     allowed object is
     *     {@link Snapshot }
     *     
     */
    public void setSnap(Snapshot value) {
        this.snap = value;
    }

    /**
     * Gets the value of the uri property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUri() {
        return uri;
    }

    /**
     * Sets the value of the uri property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUri(String value) {
        this.uri = value;
    }

}
