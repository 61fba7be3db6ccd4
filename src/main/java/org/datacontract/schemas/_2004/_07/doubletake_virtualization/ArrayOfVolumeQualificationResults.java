/*
 * List wrapper for per-volume qualification results, bound by JAXB as a repeated element;
 * ServerQualificationResults holds one of these as its volumes.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVolumeQualificationResults", propOrder = {
    "volumeQualificationResults"
})
public class ArrayOfVolumeQualificationResults {

    protected List<VolumeQualificationResults> volumeQualificationResults;

    // Lazily creates and keeps an empty ArrayList; because the returned list is live, callers
    // build the result set by adding to it.
    public List<VolumeQualificationResults> getVolumeQualificationResults() {
        if (volumeQualificationResults == null) {
            volumeQualificationResults = new ArrayList<VolumeQualificationResults>();
        }
        return this.volumeQualificationResults;
    }

}
