/*
 * Fails the step when the job list captured for the source at construction holds any job, since a
 * job there means the run cannot be reversed. It passes the step when the list is null or empty.
 * computeInitialUpdate gives the starting IN_PROGRESS state at 0 percent, and onRun reports
 * progress 25 and then 100 to the owning activity.
 */
package com.selretec.fullserver.job.verifier;

import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfJobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

/**
 *
 * Check to determine this source is already a target of another job
 * on the source.
 *
 */
public class SourceAsTargetForAnotherJobVerifier extends Verifier
{    
    /**
     * May be null; onRun treats null the same as an empty list.
     */
    private ArrayOfJobInfo sourceJobList;

    private static Log log = LoggingManager.getStaticLogger(SourceAsTargetForAnotherJobVerifier.class);

    public SourceAsTargetForAnotherJobVerifier(VerificationActivity ownerActivity,
                                               ArrayOfJobInfo sourceJobList)
    {
        super(ownerActivity);       
        this.sourceJobList = sourceJobList;
    }


    @Override
    protected void onRun(VerificationStep vstep) throws Exception
    {
        // If there is at least one job on source, we cannot reverse.
        vstep.setProgress(25);
        this.getOwnerActivity().updateVerificationStep(vstep);
        
        // The null check comes first, so a missing list counts as no jobs instead of throwing. A
        // list holding one job is already enough for ERROR.
        if (sourceJobList != null && !sourceJobList.getJobInfo().isEmpty())
        {
          // it is not possible to reverse
          log.info("There is a job present on the source. Will not be able to reverse.");
          vstep.setStatus(VerificationStatus.ERROR);
          vstep.setMessageKey("VerificationDescriptionSourceIsTargetForAnotherJob");
        }
        else
        {
          log.info("There are no jobs present on the source. Job will be able to reverse.");
          vstep.setStatus(VerificationStatus.SUCCESS);
          vstep.setMessageKey("VerificationDescriptionSourceIsNotTargetForAnotherJob");
        }
        
        // Both branches reach this final update, so the step always ends at 100 with either ERROR
        // or SUCCESS.
        vstep.setProgress(100);
        this.getOwnerActivity().updateVerificationStep(vstep);
    }


    @Override
    public VerificationStep computeInitialUpdate()
    {
        VerificationStep vstep = new VerificationStep();
        vstep.setCanFix(false);
        vstep.setId("FullServerJobOnSource");
        vstep.setIndex(this.getStepNumber());
        vstep.setMessageFormatParameters(null);
        vstep.setMessageKey("FullServerJobOnSourceInProgress");
        vstep.setProgress(0);
        vstep.setStatus(VerificationStatus.IN_PROGRESS);
        vstep.setTitleKey("VerificationTitleSourceIsTargetForAnotherJob");          
        return vstep;
    }

}
