/*
 * Fails the step when the local core engine reports any connection at all, since the target
 * already acting as a source rules out another job. An empty list passes the step. Unlike the
 * source-side check, no filter on the replication set is applied, so any connection counts.
 * Progress is reported at 25 before the query and at 100 after the status is set.
 */
package com.selretec.fullserver.job.verifier;

import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

/**
 *
 * Check to determine this target is already a source for another job.
 *
 */
public class TargetAsSourceForAnotherJobVerifier extends Verifier
{
    /**
     * Queried through its local engine in onRun; assigned once by the constructor.
     */
    private CoreEngineProvider coreEngineProvider;

    private static Log log = LoggingManager.getStaticLogger(TargetAsSourceForAnotherJobVerifier.class);

    public TargetAsSourceForAnotherJobVerifier(VerificationActivity ownerActivity,
                                               CoreEngineProvider coreEngineProvider)
    {
        super(ownerActivity);
        this.coreEngineProvider = coreEngineProvider;
    }


    @Override
    protected void onRun(VerificationStep vstep) throws Exception
    {
        // If there is already a connection from target to any sources, we cannot have another job.
        vstep.setProgress(25);
        this.getOwnerActivity().updateVerificationStep(vstep);
        // Reads connections from the local engine, not through getConnectionInfos as the
        // source-side check does. The returned list must be non-null, since isEmpty is called on
        // it directly.
        List<ConnectionInfo> connectionInfos = this.coreEngineProvider.getConnectionInfosFromLocalEngine();

        // Any one connection, whatever its replication set, gives ERROR. For example, a list with
        // one connection fails and an empty list succeeds.
        if (!connectionInfos.isEmpty())
        {
          // we cannot have another job
          log.info("There is already a connection from target to any sources. Cannot create another Full Server job");
          vstep.setStatus(VerificationStatus.ERROR);
          vstep.setMessageKey("VerificationDescriptionTargetIsSourceForAnotherJob");
        }
        else
        {
          // we can create a job
          log.info("There is no connection from source to target. Can create another Full Server job");
          vstep.setStatus(VerificationStatus.SUCCESS);
          vstep.setMessageKey("VerificationDescriptionTargetIsNotSourceForAnotherJob");
        }
        
        // Reached on both branches, so the final update always carries a decided status and
        // message key.
        vstep.setProgress(100);
        this.getOwnerActivity().updateVerificationStep(vstep);
    }


    @Override
    public VerificationStep computeInitialUpdate()
    {
        VerificationStep vstep = new VerificationStep();
        vstep.setCanFix(false);
        vstep.setId("ConnectionFromTarget");
        vstep.setIndex(this.getStepNumber());
        vstep.setMessageFormatParameters(null);
        vstep.setMessageKey("ConnectionFromTargetInProgress");
        vstep.setProgress(0);
        vstep.setStatus(VerificationStatus.IN_PROGRESS);
        vstep.setTitleKey("VerificationTitleTargetIsSourceForAnotherJob");          
        return vstep;
    }

}
