/*
 * Collects the options sent when a connection is started: archive location, compression level,
 * several on/off flags, mirror parameters, a schedule, script points and a snapshot schedule. JAXB
 * reads and writes the fields directly in the order listed below. Nested objects such as the
 * schedule and the mirror parameters are stored by reference, so changing one after setting it
 * changes what is marshalled.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionStartParameters", propOrder = {
    "archiveBinLocation",
    "compressionLevel",
    "isEncrypted",
    "isMirrorEnabled",
    "isPathBlockingEnabled",
    "isReplicationEnabled",
    "isRestore",
    "mirrorParameters",
    "schedule",
    "scriptPoints",
    "snapshotSchedule"
})
public class ConnectionStartParameters {

    protected String archiveBinLocation;
    protected CompressionLevel compressionLevel;
    // The five is-flags are primitives, so each defaults to false and is always written. Leaving
    // one unset is therefore the same as sending false.
    protected boolean isEncrypted;
    protected boolean isMirrorEnabled;
    protected boolean isPathBlockingEnabled;
    protected boolean isReplicationEnabled;
    protected boolean isRestore;
    protected MirrorParameters mirrorParameters;
    // Stored as given, so the same ConnectionSchedule can be shared with other objects; a null
    // here leaves the element out.
    protected ConnectionSchedule schedule;
    protected ArrayOfScriptPoint scriptPoints;
    protected SnapshotSchedule snapshotSchedule;

    public void setArchiveBinLocation(String value) {
        this.archiveBinLocation = value;
    }

    public CompressionLevel getCompressionLevel() {
        return compressionLevel;
    }

    public void setCompressionLevel(CompressionLevel value) {
        this.compressionLevel = value;
    }

    public void setIsEncrypted(boolean value) {
        this.isEncrypted = value;
    }

    public void setIsMirrorEnabled(boolean value) {
        this.isMirrorEnabled = value;
    }

    public void setIsPathBlockingEnabled(boolean value) {
        this.isPathBlockingEnabled = value;
    }

    public void setIsReplicationEnabled(boolean value) {
        this.isReplicationEnabled = value;
    }

    public void setIsRestore(boolean value) {
        this.isRestore = value;
    }

    public MirrorParameters getMirrorParameters() {
        return mirrorParameters;
    }

    public void setMirrorParameters(MirrorParameters value) {
        this.mirrorParameters = value;
    }

    public ConnectionSchedule getSchedule() {
        return schedule;
    }

    public void setSchedule(ConnectionSchedule value) {
        this.schedule = value;
    }

    public void setScriptPoints(ArrayOfScriptPoint value) {
        this.scriptPoints = value;
    }

    public void setSnapshotSchedule(SnapshotSchedule value) {
        this.snapshotSchedule = value;
    }

}
