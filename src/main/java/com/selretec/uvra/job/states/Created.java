/*
 * Initial state of a UVRA iSCSI job: it reports warning health and the Created high-level state,
 * and allows delete and edit. Start is allowed only while the job's DAO reports a valid license.
 */
package com.selretec.uvra.job.states;

import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.domain.UvraDaoImpl;
import com.selretec.uvra.job.UvraIScsiJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class Created extends JobStateBase {
    /**
     * Taken from the job in both constructors; canStart depends on it.
     */
    private UvraDaoImpl dao;

    public Created(UvraIScsiJob job) {
        super(job);
        dao = job.getDao();
    }

    public Created (UvraIScsiJob job, JobStateBase nextStateTransition) {
    	super(job, nextStateTransition);
    	dao = job.getDao();
    }

    public Health getHealth() {
        return Health.WARNING;
    }
    
    public String getHighLevelState() {
    	return HighLevelState.Created.toString();
    }
    
    public boolean canDelete() { return true; }
    
    /**
     * The license is queried through the DAO on every call rather than cached, so the answer can
     * change between calls.
     */
    public boolean canStart() { 
    	return dao.isLicenseValid(); 
    }
    
    public boolean canEdit() {
        return true;
    }

}
