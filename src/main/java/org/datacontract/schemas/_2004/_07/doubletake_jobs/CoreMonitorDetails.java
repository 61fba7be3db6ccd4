/*
 * Wraps the high-availability state of a core monitor as a single JAXB-bound XML element.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.HighAvailabilityState;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoreMonitorDetails", propOrder = {
    "highAvailabilityState"
})
public class CoreMonitorDetails {

    // No setter is declared, so the value arrives through JAXB unmarshalling or through the
    // protected field in subclasses.
    protected HighAvailabilityState highAvailabilityState;

    public HighAvailabilityState getHighAvailabilityState() {
        return highAvailabilityState;
    }

}
