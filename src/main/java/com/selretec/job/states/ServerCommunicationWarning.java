/*
 * Fault state for a server communication warning that reports WARNING health and carries a
 * deadline. The constructor sets the deadline 30 seconds after creation, warningExpired tells
 * whether that moment has passed, and setTimeSet can move it.
 */
package com.selretec.job.states;

import com.selretec.job.IJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.joda.time.DateTime;

public class ServerCommunicationWarning extends JobFaultBase {

    DateTime timeSet = null;
    
    public ServerCommunicationWarning(IJob job) {
        super(job);
        timeSet = new DateTime().plusSeconds(30);   
    }


    public boolean warningExpired() {

        // The comparison is strict: at exactly the deadline the warning has not yet expired.
        if (timeSet.isBeforeNow()) {
            return true;
        }
        return false;
    }


    @Override
    public Health getHealth() {
        return Health.WARNING;
    }

    @Override
    public String getHighLevelState() {
        return HighLevelState.ServerCommunicationWarning.toString();
    }


    public DateTime getTimeSet() {
        return timeSet;
    }


    public void setTimeSet(DateTime timeSet) {
        this.timeSet = timeSet;
    }

}
