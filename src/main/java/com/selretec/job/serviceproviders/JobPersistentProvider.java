package com.selretec.job.serviceproviders;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.utils.SaveFunctionality;
import com.selretec.job.IJob;
import com.selretec.uvra.job.ConnectionIdentifiers;
import com.selretec.uvra.job.VolumePersistedStateMap;

import fullserver.contract.jobs.doubletake.FullServerPersistedState;

import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreConnectionPersistedState;
import org.datacontract.schemas._2004._07.doubletake_virtualization.JobState;

import uvra.contract.jobs.doubletake.UVRAPersistedState;

public class JobPersistentProvider implements SaveFunctionality {
    
    private IJob job;
    private String reverseRepsetName;
    
    public String getReverseRepsetName() {
        return reverseRepsetName;
    }
    public void setReverseRepsetName(String reverseRepsetName) {
        this.reverseRepsetName = reverseRepsetName;
    }

    public JobPersistentProvider(IJob job) {
        this.job = job;
    }

    public void save() {
        this.job.save();
    }
    
    /**
     * Sets the cutover stage and percentage complete.
     * Caller is responsible for saving the state after this call.
     */
    public void setSSMCutoverStage(Integer ssmStage, Integer ssmPercentageComplete) {
        // Does not save. The caller must call save afterwards or the change may be lost.
        this.job.setCutoverStatus(ssmStage, ssmPercentageComplete);
    }

    public void setRepsetName(String repsetName) {
        this.job.getInfo().setRepsetName(repsetName);
    }
    
    /**
     * @param connectionInfo
     * @param machine the machine the connection identifiers apply to.
     */
    public void setConnectionIdentifiers(ConnectionInfo connectionInfo, String machine) {
        this.job.setConnectionIdentifiers(connectionInfo, machine);
    }
    
    /**
     * Sets the initial mirror complete flag of the backup connection, creating its persisted state if missing,
     * and saves.
     */
    public void setBackUpConnectionInitialMirrorDone(boolean mirrorDone) {
        // Requires the full-server persisted state to exist. Only the backup connection state is
        // created when missing.
        FullServerPersistedState fullServerPersistedState = this.job.getJobInfo().getJobPersistedState().getFullServerPersistedState();
        if (fullServerPersistedState.getBackupConnectionPersistedState() == null) {
            fullServerPersistedState.setBackupConnectionPersistedState(new CoreConnectionPersistedState());
        }
        fullServerPersistedState.getBackupConnectionPersistedState().setInitialMirrorComplete(mirrorDone);
        this.save();
    }
    
    /**
     * @return Repset name of this job.
     */
    public String getRepsetName() {
        return this.job.getInfo().getRepsetName();
    }
    
    /**
     * Retrieves the connection identifiers of the job, probing for them if they are not valid.
     * @return An instance of connection identifiers.
     */
    public ConnectionIdentifiers getConnectionIdentifiers() {
        return this.job.getConnectionIdentifiersProbingIfNotValid();
    }
    
    /**
     * Retrieves the connection identifiers of the reverse job, probing for them if they are not valid.
     * @return An instance of connection identifiers.
     */
    public ConnectionIdentifiers getReverseConnectionIdentifiers() {
        return this.job.getReverseConnectionIdentifiersProbingNotValid();
    }
    
    public VolumePersistedStateMap getClonedVolumePersistedStateMap() {
        // Built from the current job info on each call.
        return new VolumePersistedStateMap(job.getJobInfo());
    }
    
    public void cloneAndSetVolumePersistedStateMap(VolumePersistedStateMap mapToBeCloned) {
        // Writes into the job info but does not save.
        mapToBeCloned.injectIntoJobInfo(job.getJobInfo());
    }

    public void renameJob(String newJobName) {
        this.job.renameJob(newJobName);
        this.save();
    }

    public void setState(JobState jobState) {
        this.job.setPersistedJobState(jobState);
        this.save();
    }

    /**
     * Appends without removing duplicates. Calling this twice with the same names stores them
     * twice.
     */
    public void setVolumeGroup(List<String> vgs) {
        UVRAPersistedState uvraPersistedState = this.job.getInfo().getJobInfo().getJobPersistedState().getUVRAPersistedState();
        if (uvraPersistedState.getVolumeGroupNames() == null){
            uvraPersistedState.setVolumeGroupNames(new ArrayOfstring());
        }
        uvraPersistedState.getVolumeGroupNames().getString().addAll(vgs);
        this.save();
    }

    public List<String> getVolumeGroup() {
        UVRAPersistedState uvraPersistedState = this.job.getInfo().getJobInfo().getJobPersistedState().getUVRAPersistedState();
        // May create the empty array without saving. The returned list is live, so changes to it
        // alter the persisted state directly.
        if (uvraPersistedState.getVolumeGroupNames() == null){
            uvraPersistedState.setVolumeGroupNames(new ArrayOfstring());
        }
        return uvraPersistedState.getVolumeGroupNames().getString();
    }

    public void updateVolumeGroup(String volumeGroupNameSource, String volumeGroupNameTarget) {
        List<String> volumeGroups = this.getVolumeGroup();
        // Only the first occurrence is replaced. A missing source name changes nothing and skips
        // the save.
        int index = volumeGroups.indexOf(volumeGroupNameSource);
        if (index >= 0) {
            volumeGroups.set(index, volumeGroupNameTarget);
            this.save();
        }
    }
}
