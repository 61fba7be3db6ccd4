/*
 * Holds a flag saying whether the source is a cluster, plus a source group name. Both fields are
 * read-only here and filled through JAXB unmarshalling; sourceIsCluster defaults to false.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClusterOptions", propOrder = {
    "sourceGroupName",
    "sourceIsCluster"
})
public class ClusterOptions {

    protected String sourceGroupName;
    protected boolean sourceIsCluster;

    public String getSourceGroupName() {
        return sourceGroupName;
    }

    public boolean isSourceIsCluster() {
        return sourceIsCluster;
    }

}
