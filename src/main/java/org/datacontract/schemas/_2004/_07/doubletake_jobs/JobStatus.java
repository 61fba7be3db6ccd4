/*
 * Reports the live condition of a job: its action history, which operations are allowed now,
 * detailed low-level states, overall health, high-level and target state names, an error flag and
 * progress. JobInfo exposes it through getStatus. Callers test the can flags before offering an
 * operation, since nothing in this class enforces them.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobStatus", propOrder = {
    "actions",
    "canDelete",
    "canEdit",
    "canFailback",
    "canFailover",
    "canPause",
    "canRestore",
    "canReverse",
    "canStart",
    "canStop",
    "canUndoFailover",
    "extendedLowLevelStates",
    "health",
    "highLevelState",
    "isInError",
    "permillageComplete",
    "targetState"
})
public class JobStatus {

    protected ArrayOfJobAction actions;
    // Each can flag is a primitive that defaults to false, so a missing element reads as the
    // operation not being allowed.
    protected boolean canDelete;
    protected boolean canEdit;
    // canFailback and canUndoFailover have setters only; JAXB still reads and writes them because
    // access is by field.
    protected boolean canFailback;
    protected boolean canFailover;
    protected boolean canPause;
    protected boolean canRestore;
    protected boolean canReverse;
    protected boolean canStart;
    protected boolean canStop;
    protected boolean canUndoFailover;
    // Each entry carries its own Health, separate from the overall health field, and this class
    // does not derive one from the other.
    protected ArrayOfExtendedLowLevelState extendedLowLevelStates;
    protected Health health;
    protected String highLevelState;
    protected boolean isInError;
    // Stored as an int with no range check in the setter.
    protected int permillageComplete;
    // Kept as free text next to highLevelState; neither string is checked against a fixed set.
    protected String targetState;

    public ArrayOfJobAction getActions() {
        return actions;
    }

    public void setActions(ArrayOfJobAction value) {
        this.actions = value;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean value) {
        this.canDelete = value;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean value) {
        this.canEdit = value;
    }

    public void setCanFailback(boolean value) {
        this.canFailback = value;
    }

    public boolean isCanFailover() {
        return canFailover;
    }

    public void setCanFailover(boolean value) {
        this.canFailover = value;
    }

    public boolean isCanPause() {
        return canPause;
    }

    public void setCanPause(boolean value) {
        this.canPause = value;
    }

    public boolean isCanRestore() {
        return canRestore;
    }

    public void setCanRestore(boolean value) {
        this.canRestore = value;
    }

    public boolean isCanReverse() {
        return canReverse;
    }

    public void setCanReverse(boolean value) {
        this.canReverse = value;
    }

    public boolean isCanStart() {
        return canStart;
    }

    public void setCanStart(boolean value) {
        this.canStart = value;
    }

    public boolean isCanStop() {
        return canStop;
    }

    public void setCanStop(boolean value) {
        this.canStop = value;
    }

    public void setCanUndoFailover(boolean value) {
        this.canUndoFailover = value;
    }

    public ArrayOfExtendedLowLevelState getExtendedLowLevelStates() {
        return extendedLowLevelStates;
    }

    public void setExtendedLowLevelStates(ArrayOfExtendedLowLevelState value) {
        this.extendedLowLevelStates = value;
    }

    public Health getHealth() {
        return health;
    }

    public void setHealth(Health value) {
        this.health = value;
    }

    public String getHighLevelState() {
        return highLevelState;
    }

    public void setHighLevelState(String value) {
        this.highLevelState = value;
    }

    public void setIsInError(boolean value) {
        this.isInError = value;
    }

    public void setPermillageComplete(int value) {
        this.permillageComplete = value;
    }

    public void setTargetState(String value) {
        this.targetState = value;
    }

}
