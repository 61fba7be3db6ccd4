/*
 * Pairs the activity entry of a verification task with its steps; propOrder writes the task before
 * the steps.
 */
package contract.jobs.doubletake;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import tasks.common.doubletake.ActivityStatusEntry;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerificationTaskStatus", propOrder = {
    "task",
    "steps"
})
public class VerificationTaskStatus {

    protected ActivityStatusEntry task;
    // Unlike the list inside ArrayOfVerificationStep, this wrapper is not created on demand and
    // may be null.
    protected ArrayOfVerificationStep steps;

    public ActivityStatusEntry getTask() {
        return task;
    }

    public void setTask(ActivityStatusEntry value) {
        this.task = value;
    }

    public ArrayOfVerificationStep getSteps() {
        return steps;
    }

    public void setSteps(ArrayOfVerificationStep value) {
        this.steps = value;
    }

}
