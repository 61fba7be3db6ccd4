/*
 * Holds the XML root element that wraps a list of CachedSnap entries, each written as a nillable
 * element named CachedSnap.
 */
package com.selretec.uvra.snapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement()
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CachedSnapRoot", namespace = "com.selretec.uvra.snapshot", propOrder = {
    "cachedSnap"
})
public class CachedSnapRoot implements Serializable {

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "CachedSnap", nillable = true)
    protected List<CachedSnap> cachedSnap;

    public List<CachedSnap> getCachedSnap() {
        // Creates the list on first call, so callers never get null and add entries to the
        // returned list directly; an unset field yields an empty list.
        if (cachedSnap == null) {
            cachedSnap = new ArrayList<CachedSnap>();
        }
        return this.cachedSnap;
    }

}
