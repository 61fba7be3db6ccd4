/*
 * Holds the persisted state of a UVRA job as a plain JAXB-bound bean: the source machine, the job
 * state, the names of volume groups, the per-volume persisted states and the connection info of
 * the VRA virtualization side. JAXB reads and writes the fields directly in the propOrder
 * sequence, so the accessors serve only Java callers. Each getter returns the stored reference
 * itself, and no field is checked for null.
 */
package uvra.contract.jobs.doubletake;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core.MachineInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization.JobState;
import org.datacontract.schemas._2004._07.doubletake_virtualization.VirtualizationConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.ArrayOfUVRAVolumePersistedState;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UVRAPersistedState", propOrder = {
    "sourceMachineInfo",
    "state",
    "volumeGroupNames",
    "volumePersistedState",
    "vraVirtualizationConnectionInfo"
})
public class UVRAPersistedState {

    protected MachineInfo sourceMachineInfo;
    protected JobState state;
    protected ArrayOfstring volumeGroupNames;
    protected ArrayOfUVRAVolumePersistedState volumePersistedState;
    protected VirtualizationConnectionInfo vraVirtualizationConnectionInfo;

    public MachineInfo getSourceMachineInfo() {
        return sourceMachineInfo;
    }

    public void setSourceMachineInfo(MachineInfo value) {
        this.sourceMachineInfo = value;
    }

    public JobState getState() {
        return state;
    }

    public void setState(JobState value) {
        this.state = value;
    }

    public ArrayOfstring getVolumeGroupNames() {
        return volumeGroupNames;
    }

    public void setVolumeGroupNames(ArrayOfstring value) {
        this.volumeGroupNames = value;
    }

    public ArrayOfUVRAVolumePersistedState getVolumePersistedState() {
        return volumePersistedState;
    }

    public void setVolumePersistedState(ArrayOfUVRAVolumePersistedState value) {
        this.volumePersistedState = value;
    }

    // The accessor names use VRA in capitals while the field and its propOrder entry use vra; with
    // field access the XML element name follows the field, not these methods.
    public VirtualizationConnectionInfo getVRAVirtualizationConnectionInfo() {
        return vraVirtualizationConnectionInfo;
    }

    public void setVRAVirtualizationConnectionInfo(VirtualizationConnectionInfo value) {
        this.vraVirtualizationConnectionInfo = value;
    }

}
