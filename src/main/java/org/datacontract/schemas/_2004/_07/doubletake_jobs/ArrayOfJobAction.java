/*
 * Wraps a list of JobAction entries so that they marshal as repeated elements inside one
 * container.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfJobAction", propOrder = {
    "jobAction"
})
public class ArrayOfJobAction {

    protected List<JobAction> jobAction;

    // Creates the list lazily and returns it live; adding to the returned list is the only way to
    // put entries in.
    public List<JobAction> getJobAction() {
        if (jobAction == null) {
            jobAction = new ArrayList<JobAction>();
        }
        return this.jobAction;
    }

}
