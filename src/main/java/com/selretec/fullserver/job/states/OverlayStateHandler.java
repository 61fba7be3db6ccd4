/*
 * Tracks overlay faults of a full-server job by class simple name, each with a fixed priority and
 * a flag marking it as raised. processError puts a new fault on the job when the job is nominal or
 * the new fault outranks the current one, logs it, and raises its flag. The clear methods lower a
 * flag and reset the job to Nominal when that fault is the one shown. A warning fault also starts
 * a 30-second deadline that isServerWarningExpired reads.
 */
package com.selretec.fullserver.job.states;

import com.google.common.collect.Lists;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.job.domain.OverlayPrioritySpec;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.job.states.Nominal;
import com.selretec.job.states.ServerCommunicationError;
import com.selretec.job.states.ServerCommunicationWarning;
import com.selretec.job.states.SourceEngineCommunicationError;
import com.selretec.job.states.SourceInvalidLicenseError;
import com.selretec.job.states.TargetActivationCodeExpiredError;
import com.selretec.job.states.TargetEngineCommunicationError;

import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class OverlayStateHandler
{

    /**
     * Priority table built in the constructor: the three communication errors rank 2, the
     * communication warning ranks 1, and the activation-code and license errors rank 0. Each
     * entry's flag is the per-fault state that the other methods read and write.
     */
    private List<OverlayPrioritySpec> overlayStateSpecList;
    /**
     * Deadline set 30 seconds ahead whenever a state whose high-level state is
     * ServerCommunicationWarning is logged, and set back to null when that warning is cleared by
     * name.
     */
    DateTime timeSet = null;

    @Inject
    public OverlayStateHandler()
    {
        overlayStateSpecList = Lists.newArrayList();

        overlayStateSpecList.add(new OverlayPrioritySpec(TargetEngineCommunicationError.class, 2, false));
        overlayStateSpecList.add(new OverlayPrioritySpec(ServerCommunicationError.class, 2, false));
        overlayStateSpecList.add(new OverlayPrioritySpec(SourceEngineCommunicationError.class, 2, false));
        overlayStateSpecList.add(new OverlayPrioritySpec(ServerCommunicationWarning.class, 1, false));
        overlayStateSpecList.add(new OverlayPrioritySpec(TargetActivationCodeExpiredError.class, 0, false));
        overlayStateSpecList.add(new OverlayPrioritySpec(SourceInvalidLicenseError.class, 0, false));


    }

    public void processError(JobStateBase newOverlayState, String exception, FullServerJob job)
    {
        // A nominal job takes any new overlay state, even one not in the table. Otherwise the
        // priority check below decides.
        if(job.stateIsNominal())

        {
            job.setOverlayErrorState(newOverlayState);
            if(newOverlayState.getHighLevelState().equals(HighLevelState.ServerCommunicationWarning.toString()))
            {
                job.getJobLog().warn(exception);
                timeSet = new DateTime().plusSeconds(30);
            }
            else
            {
                job.getJobLog().error(exception);
            }
        }
        else

        {
            // If the new fault is not higher, the job's overlay stays as it is. The new fault is
            // only logged, and only while its flag is not yet raised.
            boolean isPriorityHigher = checkPriority(newOverlayState, job.getStateDriver().getOverlayFaultState());

            if(isPriorityHigher)
            {
                job.setOverlayErrorState(newOverlayState);
                if(newOverlayState.getHighLevelState().equals(HighLevelState.ServerCommunicationWarning.toString()))
                {
                    job.getJobLog().warn(exception);
                    timeSet = new DateTime().plusSeconds(30);
                }
                else
                {
                    job.getJobLog().error(exception);
                }

            }
            else if(!checkIfAlreadyMarked(newOverlayState.getSimpleName()))
            {
                if(newOverlayState.getHighLevelState().equals(HighLevelState.ServerCommunicationWarning.toString()))
                {
                    job.getJobLog().warn(exception);
                    timeSet = new DateTime().plusSeconds(30);
                }
                else
                {
                    job.getJobLog().error(exception);
                }
            }

        }

        // Runs on every path, so the fault's flag is raised even when it did not replace the
        // current overlay. A state whose simple name is not in the table raises nothing.
        for(OverlayPrioritySpec overlaySpec : overlayStateSpecList)
        {
            if(overlaySpec.getOverlayfaultClass().getSimpleName().equals(newOverlayState.getSimpleName()))
            {
                overlaySpec.setAlreadyExecuted(true);
            }
        }
    }



    public boolean isServerWarningExpired()
    {
        if(timeSet == null)
        {
            return false;
        }

        // Needs both the passed deadline and the raised flag. A clear that resets the timer makes
        // this false again.
        if(timeSet.isBeforeNow() && checkIfAlreadyMarked(HighLevelState.ServerCommunicationWarning.toString()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Works like clearOverlayError below but is keyed by the state object's simple name, and every
     * matching table entry is lowered.
     */
    public void clearOverlayFaultError(JobStateBase overlayFaultClass, FullServerJob job)
    {
        for(OverlayPrioritySpec overlaySpec : overlayStateSpecList)
        {
            if(overlaySpec.getOverlayfaultClass().getSimpleName().equals(overlayFaultClass.getSimpleName()))
            {
                overlaySpec.setAlreadyExecuted(false);
                if(overlayFaultClass.getSimpleName().equals(HighLevelState.ServerCommunicationWarning.toString()))
                {
                    timeSet = null;
                }

                setJobToNominalForError(overlayFaultClass.getSimpleName(), job);
            }
        }

    }

    /**
     * True if any flag in the table is raised, including the flag for the fault now shown.
     */
    public boolean isJobInAnyOtherErrorState()
    {
        for(OverlayPrioritySpec overlaySpec : overlayStateSpecList)
        {
            if(overlaySpec.isAlreadyExecuted())
            {
                return true;
            }

        }
        return false;
    }

    public void clearOverlayError(String overlayFaultClassName, FullServerJob job)
    {
        for(OverlayPrioritySpec overlaySpec : overlayStateSpecList)
        {
            if(overlaySpec.getOverlayfaultClass().getSimpleName().equals(overlayFaultClassName))
            {
                overlaySpec.setAlreadyExecuted(false);
                if(overlayFaultClassName.equals(HighLevelState.ServerCommunicationWarning.toString()))
                {
                    timeSet = null;
                }
                setJobToNominalForError(overlayFaultClassName, job);
            }
        }
    }

    private void setJobToNominalForError(String overlayFaultClassName, FullServerJob job)
    {
        // Resets to Nominal only when the cleared fault is the one the job currently shows.
        // Clearing a lower fault held behind a higher one leaves the higher one in place.
        if(job.getStateDriver().getOverlayFaultState().getSimpleName().equals(overlayFaultClassName))
        {
            job.setOverlayErrorState(new Nominal(job));
        }
    }

    /**
     * Returns the flag of the first entry whose simple name matches, and false for a name not in
     * the table.
     */
    public boolean checkIfAlreadyMarked(String overlayFaultName)
    {
        for(OverlayPrioritySpec overlaySpec : overlayStateSpecList)
        {
            if(overlaySpec.getOverlayfaultClass().getSimpleName().equals(overlayFaultName))
            {
                return overlaySpec.isAlreadyExecuted();
            }
        }
        return false;
    }
    
    public boolean checkIfAnySourceRelatedError()
    {
        // TargetEngineCommunicationError and TargetActivationCodeExpiredError are not among the
        // four names checked here.
        if(checkIfAlreadyMarked(HighLevelState.ServerCommunicationWarning.toString()) || checkIfAlreadyMarked(HighLevelState.ServerCommunicationError.toString()) ||checkIfAlreadyMarked(SourceInvalidLicenseError.class.getSimpleName()) || checkIfAlreadyMarked(SourceEngineCommunicationError.class.getSimpleName()))
        {
            return true;
        }
        else
        {
            return false;
        }
        
    }

    /**
     * A state missing from the table gets priority -1, and the comparison is strict. With
     * ServerCommunicationWarning (1) shown, a TargetEngineCommunicationError (2) replaces it
     * because 2 > 1, but a rank-2 error does not replace another rank-2 error.
     */
    private boolean checkPriority(JobStateBase newOverlayState, JobStateBase oldOverlayState)

    {
        int priorityForNewOverLayState = -1;
        int priorityForOldOverlayState = -1;
        for(OverlayPrioritySpec overlaySpec : overlayStateSpecList)
        {
            if(overlaySpec.getOverlayfaultClass().getSimpleName().equals(newOverlayState.getSimpleName()))
            {
                priorityForNewOverLayState = overlaySpec.getPriority();
            }

            if(overlaySpec.getOverlayfaultClass().getSimpleName().equals(oldOverlayState.getSimpleName()))
            {
                priorityForOldOverlayState = overlaySpec.getPriority();
            }
        }

        return priorityForNewOverLayState > priorityForOldOverlayState;
    }

}
