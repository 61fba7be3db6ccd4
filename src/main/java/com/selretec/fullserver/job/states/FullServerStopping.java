/*
 * Stops a full-server job by queuing deletion of its connections as realizables. setupRealizables
 * builds one core engine provider and shares it with each connection realizable it creates. The
 * provider uses the reserved source and target addresses when a backup connection is configured,
 * and the job's normal addresses otherwise. The source-to-target connection is always queued for
 * deletion, and the target-to-source reverse connection is queued as well only when a backup
 * connection is configured. The state shows Warning health and the Stopping high-level state, and
 * it can be entered only from a state whose canStop is true.
 */
package com.selretec.fullserver.job.states;

import com.selretec.fullserver.job.FullServerJob;
import com.selretec.fullserver.realizables.FullServerSourceToTargetConn;
import com.selretec.job.IJob;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobConnectionProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.realizables.CheckableRealizable;
import com.selretec.uvra.job.realizables.TargetToSourceConnectionForReverse;
import com.selretec.uvra.job.states.RealizableWorkState;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

/**
 * While stopping, the job still permits delete and failover requests.
 */
public class FullServerStopping extends RealizableWorkState
{

    public FullServerStopping(FullServerJob job, JobStateBase successState, JobStateBase failState)
    {
        super(job, successState, failState);
    }

    @Override
    public boolean isTransitionAllowed(JobStateBase previousState)
    {
        return previousState.canStop();
    }

    @Override
    public Health getHealth()
    {
        return Health.WARNING;
    }

    @Override
    public String getHighLevelState()
    {
        return HighLevelState.Stopping.toString();
    }

    @Override
    public boolean canDelete()
    {
        return true;
    }

    @Override
    public boolean canFailover()
    {
        return true;
    }

    @Override
    public String getMessageRunBeginning()
    {
        return "Stopping job " + getJob().getId();
    }

    @Override
    public String getMessageRunCompleted()
    {
        return "Stopped job " + getJob().getId();
    }

    @Override
    protected void setupRealizables(IJob genericJob)
    {
        FullServerJob job = (FullServerJob)genericJob;
        // Built once and passed to both connection realizables below, as is the engine provider.
        RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider = new RealizableLevelExtendedLowLevelStateProvider(getLowLevelStates());
        JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);

        CoreEngineProvider coreEngineProvider;
        // Same test as the reverse-connection block further down, so reserved addresses are used
        // exactly when the reverse connection is also queued for deletion.
        if(job.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection())
        {
            coreEngineProvider = new CoreEngineProvider(job.getDao().getServiceGateway(),
                    job.getDao().getLocalCoreEngine(), job.getId(),
                    job.getJobInfo().getOptions().getSystemStateOptions().getSourceReservedAddress(),
                    job.getJobInfo().getOptions().getSystemStateOptions().getTargetReservedAddress());
        }
        else
        {
            coreEngineProvider = new CoreEngineProvider(job.getDao().getServiceGateway(),
                    job.getDao().getLocalCoreEngine(), job.getId(), job.getInfo().getSourceAddress(),
                    job.getInfo().getJobOptions().getCoreConnectionOptions().getTargetAddress());
        }

        JobConnectionProvider jobConnectionProvider = new JobConnectionProvider(coreEngineProvider);

        // Constructed only to be handed to the sequencer's delete. The target reserved address is
        // passed whichever branch picked the engine addresses, and two arguments are passed as
        // null.
        CheckableRealizable connectionDestroyer = new FullServerSourceToTargetConn(job.getJobLog(),
                job.getInfo().getApplianceAddress(), job.getInfo().getSourceAddress(),
                job.getInfo().getJobOptions().getClusterOptions(),
                job.getInfo().getConnectionStartParameters(), coreEngineProvider, jobPersistentProvider,
                job.getInfo().getJobOptions().getBandwidthOptions().getMode(),
                job.getInfo().getJobOptions().getBandwidthOptions().getLimit(),
                realizableLowLevelprovider, job.getInfo().getJobOptions().getSystemStateOptions().getTargetReservedAddress(), null, jobConnectionProvider, job.getInfo().getJobType());
        // Queued before the reverse connection, so the sequencer receives the forward deletion
        // first.
        getSequencer().delete(connectionDestroyer);

        if(job.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection())
        {
            // Built with the reserved addresses on both ends, the same pair the engine provider
            // uses in this case.
            CheckableRealizable reverseConnectionDeleter = new TargetToSourceConnectionForReverse(job.getJobLog(),
                    job.getInfo().getJobOptions().getSystemStateOptions().getSourceReservedAddress(),
                    job.getInfo().getJobOptions().getSystemStateOptions().getTargetReservedAddress(),
                    job.getInfo().getJobOptions().getClusterOptions(),
                    job.getInfo().getConnectionStartParameters(), coreEngineProvider, jobPersistentProvider,
                    job.getInfo().getJobOptions().getBandwidthOptions().getMode(),
                    job.getInfo().getJobOptions().getBandwidthOptions().getLimit(),
                    realizableLowLevelprovider, null);

            getSequencer().delete(reverseConnectionDeleter);
        }

    }
}
