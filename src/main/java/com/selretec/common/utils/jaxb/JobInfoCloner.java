/*
 * Deep-copies a JobInfo with a JAXB round trip through JaxbCloner.
 */
package com.selretec.common.utils.jaxb;

import javax.xml.bind.JAXBException;

import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;

public class JobInfoCloner {
    private JobInfoCloner() {
    }

    public static JobInfo makeClone(JobInfo original) throws JAXBException {
        return JaxbCloner.makeClone(JobInfo.class, original);
    }
}
