/*
 * Fails the step when the list of active jobs given at construction holds any job, so the target
 * can run at most one Full Server job; an empty list passes the step. The initial state comes from
 * computeInitialUpdate. onRun reports 25 percent, decides the result, then reports 100.
 */
package com.selretec.fullserver.job.verifier;

import com.selretec.job.IJob;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class TargetAsTargetForAnotherJobVerifier extends Verifier
{
    /**
     * Must not be null, since onRun calls isEmpty on it without a check. The field holds the
     * caller's list by reference, so the list's contents when onRun executes decide the result.
     */
    private List<IJob> allActiveJobList;

    private static Log log = LoggingManager.getStaticLogger(TargetAsTargetForAnotherJobVerifier.class);

    public TargetAsTargetForAnotherJobVerifier(VerificationActivity ownerActivity,
                                               List<IJob> allActiveJobList)
    {
        super(ownerActivity);
        this.allActiveJobList = allActiveJobList;
    }

    
    @Override
    protected void onRun(VerificationStep vstep) throws Exception
    {
        vstep.setProgress(25);

        this.getOwnerActivity().updateVerificationStep(vstep);

        // A single active job already means ERROR. For example, a list holding one job fails and
        // an empty list passes.
        if (!this.allActiveJobList.isEmpty())
        {
            // Logged at error level here, while the sibling checks log their failing case at info.
            log.error("Target is already running a job. Cannot create another Full Server job");
            vstep.setStatus(VerificationStatus.ERROR);
            vstep.setMessageKey("VerificationDescriptionFullServerFailoverMultipleJobsFoundOnServer");
        }
        else
        {
            log.info("No active jobs found on the target");
            vstep.setStatus(VerificationStatus.SUCCESS);
            vstep.setMessageKey("VerificationDescriptionFullServerFailoverOnlyOneJobFoundOnServer");
        }

        // Reached on both branches, so the step always ends at 100 with ERROR or SUCCESS.
        vstep.setProgress(100);
        this.getOwnerActivity().updateVerificationStep(vstep);
    }


    @Override
    public VerificationStep computeInitialUpdate()
    {
        VerificationStep vstep = new VerificationStep();
        vstep.setCanFix(false);
        vstep.setId("FullServerSingleJob");
        vstep.setIndex(this.getStepNumber());
        vstep.setMessageFormatParameters(null);
        vstep.setMessageKey("FullServerSingleJobInProgress");
        vstep.setProgress(0);
        vstep.setStatus(VerificationStatus.IN_PROGRESS);
        vstep.setTitleKey("VerificationTitleSingleFullServerJobOnTarget");

        return vstep;
    }

}
