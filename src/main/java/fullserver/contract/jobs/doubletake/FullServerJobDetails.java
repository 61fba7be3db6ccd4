/*
 * JAXB type grouping the connection details of the protection and backup connections with cutover
 * progress for a full-server job.
 */
package fullserver.contract.jobs.doubletake;

import contract.jobs.doubletake.CutoverDetails;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreConnectionDetails;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullServerJobDetails", propOrder = {
    "protectionConnectionDetails",
    "backupConnectionDetails",
    "cutoverDetails"
})
public class FullServerJobDetails {

    // Both connections use CoreConnectionDetails, and either may be null when it is not set.
    protected CoreConnectionDetails protectionConnectionDetails;
    protected CoreConnectionDetails backupConnectionDetails;
    // Can only be set here, but FIELD access still marshals it, so a value that is set is sent
    // even without a getter.
    protected CutoverDetails cutoverDetails;

    public CoreConnectionDetails getProtectionConnectionDetails() {
        return protectionConnectionDetails;
    }

    public void setProtectionConnectionDetails(CoreConnectionDetails value) {
        this.protectionConnectionDetails = value;
    }

    public CoreConnectionDetails getBackupConnectionDetails() {
        return backupConnectionDetails;
    }

    public void setBackupConnectionDetails(CoreConnectionDetails value) {
        this.backupConnectionDetails = value;
    }

    public void setCutoverDetails(CutoverDetails value) {
        this.cutoverDetails = value;
    }

}
