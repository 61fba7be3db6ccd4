/*
 * Holds job state that is kept across runs, split into a UVRA branch and a full-server branch that
 * come from separate contract packages. Either branch can be null when the job has no state of
 * that kind.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import fullserver.contract.jobs.doubletake.FullServerPersistedState;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import uvra.contract.jobs.doubletake.UVRAPersistedState;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobPersistedState", propOrder = {
    "uvraPersistedState",
    "fullServerPersistedState"
})
public class JobPersistedState {

    // With field access the element name follows this field name, so renaming the field changes
    // the XML even though the accessors use the UVRA spelling.
    protected UVRAPersistedState uvraPersistedState;
    protected FullServerPersistedState fullServerPersistedState;

    public UVRAPersistedState getUVRAPersistedState() {
        return uvraPersistedState;
    }

    public void setUVRAPersistedState(UVRAPersistedState value) {
        this.uvraPersistedState = value;
    }

    public FullServerPersistedState getFullServerPersistedState() {
        return fullServerPersistedState;
    }

    public void setFullServerPersistedState(FullServerPersistedState value) {
        this.fullServerPersistedState = value;
    }

}
