/*
 * Checks whether the core engine provider reports any connection whose replication set name starts
 * with "FullServer". If it finds one, the step fails with ERROR; if it finds none, the step passes
 * with SUCCESS. The owning activity first gets the step from computeInitialUpdate, at progress 0
 * and IN_PROGRESS. onRun then pushes the step at 25 before the query, and at 100 once it has set
 * the status and message key.
 */
package com.selretec.fullserver.job.verifier;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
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
 * Check to determine this source is already a source for another job
 * on the target.
 *
 */
public class SourceAsSourceForAnotherJobVerifier extends Verifier
{
    /**
     * Supplies the list of connections that onRun inspects. It is set once, in the constructor.
     */
    private CoreEngineProvider coreEngineProvider;

    private static Log log = LoggingManager.getStaticLogger(SourceAsSourceForAnotherJobVerifier.class);

    public SourceAsSourceForAnotherJobVerifier(VerificationActivity ownerActivity,
                                               CoreEngineProvider coreEngineProvider)
    {
        super(ownerActivity);
        this.coreEngineProvider = coreEngineProvider;
    }


    @Override
    protected void onRun(VerificationStep vstep) throws Exception
    {
        // If there is already a connection from source to target, we cannot have another job.
        vstep.setProgress(25);
        // Publishes the 25 percent state before the engine query. If getConnectionInfos throws,
        // onRun exits without reaching 100, and this is the last update it sends.
        this.getOwnerActivity().updateVerificationStep(vstep);

        List<ConnectionInfo> connectionInfos = this.coreEngineProvider.getConnectionInfos();

        // Matches a connection only by the prefix of its replication set name, case-sensitive as
        // String.startsWith is. For example, "FullServerJob1" matches, while "fullserver" or
        // "Files" does not.
        Predicate<ConnectionInfo> isFullServerConnectionOnSource = new Predicate<ConnectionInfo>()
        {
            @Override
            public boolean apply(ConnectionInfo input)
            {
                if (input.getConfiguration().getReplicationSet().startsWith("FullServer"))
                {
                    return true;
                }
                return false;
            }
        };

        // The filtered view is copied into a list only to count it. A single match is enough to
        // give ERROR.
        if (Lists.newArrayList(Iterables.filter(connectionInfos, isFullServerConnectionOnSource)).size() > 0)
        {
            // we cannot have another job
          log.info("There is already a connection from source to target. Cannot create another Full Server job");
          vstep.setStatus(VerificationStatus.ERROR);
          vstep.setMessageKey("VerificationDescriptionFullServerFailoverSourceHasOtherFullServerFailoverJob");
        }
        else
        {
          // we can create a job
          log.info("There is no connection from source to any other target full server job");
          vstep.setStatus(VerificationStatus.SUCCESS);
          vstep.setMessageKey("VerificationDescriptionSourceIsNotSourceForAnotherJob");
        }

        // Reached on both branches, so every step that gets past the query ends at 100 with a
        // decided status.
        vstep.setProgress(100);
        this.getOwnerActivity().updateVerificationStep(vstep);
    }


    @Override
    public VerificationStep computeInitialUpdate()
    {
        VerificationStep vstep = new VerificationStep();
        vstep.setCanFix(false);
        vstep.setId("FullServerSingleConnectionFromSource");
        // The index is taken from the base class's step number.
        vstep.setIndex(this.getStepNumber());
        vstep.setMessageFormatParameters(null);
        vstep.setMessageKey("FullServerJobOnSourceInProgress");
        vstep.setProgress(0);
        vstep.setStatus(VerificationStatus.IN_PROGRESS);
        vstep.setTitleKey("VerificationTitleSourceIsSourceForAnotherJob");          
        return vstep;
    }

}
