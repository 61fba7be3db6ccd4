/*
 * JAXB wrapper for a list of ServiceConnectionParameters.
 */
package org.datacontract.schemas._2004._07.doubletake;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfServiceConnectionParameters", propOrder = {
    "serviceConnectionParameters"
})
public class ArrayOfServiceConnectionParameters {

    protected List<ServiceConnectionParameters> serviceConnectionParameters;

    // Creates the list lazily and returns the live list, so it is never null; there is no setter,
    // so callers fill the returned list.
    public List<ServiceConnectionParameters> getServiceConnectionParameters() {
        if (serviceConnectionParameters == null) {
            serviceConnectionParameters = new ArrayList<ServiceConnectionParameters>();
        }
        return this.serviceConnectionParameters;
    }

}
