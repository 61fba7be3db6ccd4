/*
 * JAXB registry that wraps JobInfo and ArrayOfJobInfo values in JAXBElements with no-namespace
 * element names, so they can be marshalled as root elements.
 */
package com.doubletake.jobs.contract.jobmanageroperations;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfJobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;

@XmlRegistry
public class ObjectFactory {

    /**
     * Both names use the empty namespace, matching namespace = "" in the XmlElementDecl
     * annotations below; if the two disagree, the declared and the produced element names no
     * longer match.
     */
    private final static QName _JobInfo_QNAME = new QName("", "JobInfo");
    private final static QName _ArrayOfJobInfo_QNAME = new QName("", "ArrayOfJobInfo");

    public ObjectFactory() {
    }

    @XmlElementDecl(namespace = "", name = "JobInfo")
    public JAXBElement<JobInfo> createJobInfo(JobInfo value) {
        // A null scope makes this a global element; the value is wrapped as given, null included.
        return new JAXBElement<JobInfo>(_JobInfo_QNAME, JobInfo.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ArrayOfJobInfo")
    public JAXBElement<ArrayOfJobInfo> createArrayOfJobInfo(ArrayOfJobInfo value) {
        return new JAXBElement<ArrayOfJobInfo>(_ArrayOfJobInfo_QNAME, ArrayOfJobInfo.class, null, value);
    }

}
