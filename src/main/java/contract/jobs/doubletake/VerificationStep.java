/*
 * JAXB type for one step of a verification task: its identity, position, progress, status, and
 * message keys with their format parameters. Several properties can only be set, not read, here.
 * FIELD access still marshals every field, in the alphabetical propOrder.
 */
package contract.jobs.doubletake;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerificationStep", propOrder = {
    "canFix",
    "id",
    "index",
    "messageFormatParameters",
    "messageKey",
    "progress",
    "status",
    "titleKey"
})
public class VerificationStep {

    // Primitive fields default to false or 0 and are always written, unlike the reference fields,
    // which may be null.
    protected boolean canFix;
    protected String id;
    protected int index;
    // Parameters are held in an ArrayOfstring wrapper, not in a Java list.
    protected ArrayOfstring messageFormatParameters;
    protected String messageKey;
    protected int progress;
    protected VerificationStatus status;
    protected String titleKey;

    public void setCanFix(boolean value) {
        this.canFix = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public void setMessageFormatParameters(ArrayOfstring value) {
        this.messageFormatParameters = value;
    }

    public void setMessageKey(String value) {
        this.messageKey = value;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int value) {
        this.progress = value;
    }

    public VerificationStatus getStatus() {
        return status;
    }

    public void setStatus(VerificationStatus value) {
        this.status = value;
    }

    public void setTitleKey(String value) {
        this.titleKey = value;
    }

}
