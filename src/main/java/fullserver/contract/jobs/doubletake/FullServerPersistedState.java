/*
 * JAXB type holding the backup connection's persisted state and the backup target's state, each
 * with a plain getter and setter.
 */
package fullserver.contract.jobs.doubletake;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStates;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreConnectionPersistedState;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullServerPersistedState", propOrder = {
    "backupConnectionPersistedState",
    "backupTargetState"
})
public class FullServerPersistedState {

    // Both fields start null and are written in propOrder order, connection state first.
    protected CoreConnectionPersistedState backupConnectionPersistedState;
    protected TargetStates backupTargetState;

    public CoreConnectionPersistedState getBackupConnectionPersistedState() {
        return backupConnectionPersistedState;
    }

    public void setBackupConnectionPersistedState(CoreConnectionPersistedState value) {
        this.backupConnectionPersistedState = value;
    }

    public TargetStates getBackupTargetState() {
        return backupTargetState;
    }

    public void setBackupTargetState(TargetStates value) {
        this.backupTargetState = value;
    }

}
