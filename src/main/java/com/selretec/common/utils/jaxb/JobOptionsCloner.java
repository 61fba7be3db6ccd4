/*
 * Deep-copies a JobOptions with a JAXB round trip through JaxbCloner.
 */
package com.selretec.common.utils.jaxb;

import javax.xml.bind.JAXBException;

import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;

public class JobOptionsCloner {
    private JobOptionsCloner() {
    }

    public static JobOptions makeClone(JobOptions original) throws JAXBException {
        return JaxbCloner.makeClone(JobOptions.class, original);
    }
}
