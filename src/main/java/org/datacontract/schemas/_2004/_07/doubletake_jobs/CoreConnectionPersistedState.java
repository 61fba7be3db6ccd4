/*
 * Records the saved identity and progress of a core connection: its Guid, the engine-side
 * connection number and whether the initial mirror has finished. JAXB binds the three fields
 * straight to XML elements in the listed order.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import com.microsoft.schemas._2003._10.serialization.Guid;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoreConnectionPersistedState", propOrder = {
    "id",
    "engineConnectionId",
    "initialMirrorComplete"
})
public class CoreConnectionPersistedState {

    protected Guid id;
    // Boxed, so this stays null until an engine connection number is assigned.
    protected Integer engineConnectionId;
    // Primitive, so a freshly built or unmarshalled instance without this element reports false.
    protected boolean initialMirrorComplete;

    public Guid getId() {
        return id;
    }

    public void setId(Guid value) {
        this.id = value;
    }

    public void setEngineConnectionId(Integer value) {
        this.engineConnectionId = value;
    }

    public boolean isInitialMirrorComplete() {
        return initialMirrorComplete;
    }

    public void setInitialMirrorComplete(boolean value) {
        this.initialMirrorComplete = value;
    }

}
