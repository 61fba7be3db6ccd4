/*
 * Holds the choices made when a job is deleted: whether to delete the replica and whether to
 * discard the target queue.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteOptions", propOrder = {
    "deleteReplica",
    "discardTargetQueue"
})
public class DeleteOptions {

    // Boxed Boolean, so it has three states: true, false, or null when the choice is left unset.
    protected Boolean deleteReplica;
    // Primitive with no setter, so it stays false unless JAXB unmarshals a value or a subclass
    // writes the protected field.
    protected boolean discardTargetQueue;

    public Boolean isDeleteReplica() {
        return deleteReplica;
    }

    public void setDeleteReplica(Boolean value) {
        this.deleteReplica = value;
    }

    public boolean isDiscardTargetQueue() {
        return discardTargetQueue;
    }

}
