/*
 * Combines the qualification results for a target host with the source server's processor count
 * and memory size. Unlike the alphabetical order used elsewhere in the package, propOrder puts
 * targetHost first, then processor count, then memory size. JAXB writes the elements in that
 * order.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_virtualization.ServerQualificationResults;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VRAQualificationResults", propOrder = {
    "targetHost",
    "sourceServerProcessorCount",
    "sourceServerMemorySize"
})
public class VRAQualificationResults {

    protected ServerQualificationResults targetHost;
    // Primitive int, so 0 stands for both "not reported" and an explicit zero.
    protected int sourceServerProcessorCount;
    // Primitive long; it reads 0 when unset, and the code gives it no unit.
    protected long sourceServerMemorySize;

    // Returns the shared ServerQualificationResults reference, or null if never set.
    public ServerQualificationResults getTargetHost() {
        return targetHost;
    }

    public void setTargetHost(ServerQualificationResults value) {
        this.targetHost = value;
    }

    public void setSourceServerProcessorCount(int value) {
        this.sourceServerProcessorCount = value;
    }

    public void setSourceServerMemorySize(long value) {
        this.sourceServerMemorySize = value;
    }

}
