/*
 * Carries the DNS settings of a job: the domain details and the source and target server names.
 * Only setters are declared, so Java code fills it and JAXB reads the fields directly when
 * marshalling.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DNSOptions", propOrder = {
    "domains",
    "sourceServerName",
    "targetServerName"
})
public class DNSOptions {

    protected ArrayOfDnsDomainDetails domains;
    protected String sourceServerName;
    protected String targetServerName;

    public void setDomains(ArrayOfDnsDomainDetails value) {
        this.domains = value;
    }

    public void setSourceServerName(String value) {
        this.sourceServerName = value;
    }

    public void setTargetServerName(String value) {
        this.targetServerName = value;
    }

}
