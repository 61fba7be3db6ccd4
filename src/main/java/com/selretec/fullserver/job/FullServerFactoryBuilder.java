/*
 * Factory for Linux full-server failover jobs that hands creation, initialization and persistence
 * to an injected FullServerDaoImpl. create builds a published job from CreateOptions.
 * createAndInitialize rebuilds one from an existing JobInfo. getRecommendedJobOptions drives the
 * DAO's SSM module to produce default options for a source and target pair. When the failover
 * options ask for a backup connection, both creation paths switch to the reserved source and
 * target addresses from the system state options.
 */
package com.selretec.fullserver.job;

import com.selretec.common.configuration.RuntimeTestConfiguration;
import com.selretec.common.utils.persistence.JobInfoRoot;
import com.selretec.common.utils.workload.WorkloadTypeNames;
import com.selretec.fullserver.domain.FullServerDaoImpl;
import com.selretec.job.IFactoryBuilder;
import com.selretec.job.IJob;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.uvra.job.PersistedInformation;
import com.selretec.uvra.job.RecommendedJobOptionsHelper;
import com.selretec.vimwrapper.IVimHost;

import javax.inject.Inject;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_common.Workload;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.FullServerFailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.RecommendedJobOptions;

public class FullServerFactoryBuilder implements IFactoryBuilder {
    private final RuntimeTestConfiguration runtimeTestConfiguration;
    private FullServerDaoImpl fullserverDao;
    private static Log log = LoggingManager.getStaticLogger(FullServerFactoryBuilder.class);

    @Inject
    public FullServerFactoryBuilder(RuntimeTestConfiguration runtimeTestConfiguration, FullServerDaoImpl fullserverDao) {

        this.runtimeTestConfiguration = runtimeTestConfiguration;
        this.fullserverDao = fullserverDao;
    }

    /**
     * A plain equals against workloadTypeSupported, so the name must match exactly, case included.
     */
    public boolean isCompatible(String workloadTypeName) {
        if (workloadTypeName == null) {
            throw new NullArgumentException("Workload type is null");
        }
        if (workloadTypeName.equals(workloadTypeSupported())) {
            return true;
        }
        return false;
    }


    @Override
    public String workloadTypeSupported() {
        return WorkloadTypeNames.LINUXFULLSERVERFAILOVERWORKLOAD.value();
    }

    /**
     * Any exception from the DAO is wrapped in a RuntimeException, so callers never see a checked
     * exception here.
     */
    @Override
    public IJob create(CreateOptions createOptions) {
        FullServerJob job = null;
        System.out.println();
        try {
            job = fullserverDao.createJob(createOptions, FullServerDaoImpl.CreationMode.PUBLISH);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Runs only after the job exists. It rewrites the address fields inside the caller's
        // CreateOptions credentials object rather than anything on the returned job.
        if(createOptions.getJobOptions().getFullServerFailoverOptions().isCreateBackupConnection()){
            changeJobCredentialsInCaseOfReverse(createOptions.getJobCredentials(), createOptions.getJobOptions().getSystemStateOptions().getTargetReservedAddress(), createOptions.getJobOptions().getSystemStateOptions().getSourceReservedAddress());
        }

        return job;

    }

    /**
     * Parameters come target first, then source, matching the call in create. Swapping them would
     * point each side at the other's reserved address.
     */
    private void changeJobCredentialsInCaseOfReverse(JobCredentials jobCredentials, String targetReservedAddress, String sourceReservedAddress) {
        jobCredentials.getSourceConnectionParameters().setAddress(sourceReservedAddress);
        jobCredentials.getTargetConnectionParameters().setAddress(targetReservedAddress);
    }

    /**
     * The job is built in memory with a fresh PersistedInformation in PUBLISH mode. The incoming
     * options and the backup-connection addresses are applied first. Only then does the DAO
     * initialize the job and set its initial state.
     */
    @Override
    public IJob createAndInitialize(JobInfo jobInfo) {

        FullServerJob job = new FullServerJob(runtimeTestConfiguration, new PersistedInformation());
        job.setCreationMode(FullServerDaoImpl.CreationMode.PUBLISH);
        job.setJobInfo(jobInfo);
        job.getInfo().getJobOptions().setSystemStateOptions(jobInfo.getOptions().getSystemStateOptions());
        job.getInfo().getJobOptions().setFullServerFailoverOptions(jobInfo.getOptions().getFullServerFailoverOptions());
        setUpJobRuntime(jobInfo,  job); 
        fullserverDao.initializeJob(job);
        fullserverDao.setInitialState(job);

        return job;
    }


    /**
     * Acts only when a backup connection is requested. The reserved addresses become the job's
     * source and target network ids, and the job is persisted at once. Otherwise nothing changes
     * and nothing is saved here.
     */
    private void setUpJobRuntime(JobInfo jobInfo, FullServerJob fullServerJob){

        if(jobInfo.getOptions().getFullServerFailoverOptions().isCreateBackupConnection()) {
        	
            String sourceReservedAddress = jobInfo.getOptions().getSystemStateOptions().getSourceReservedAddress();
            String targetReservedAddress = jobInfo.getOptions().getSystemStateOptions().getTargetReservedAddress();

            fullServerJob.getInfo().setSourceNetworkId(sourceReservedAddress);
            fullServerJob.getInfo().setTargetNetworkId(targetReservedAddress);

            fullserverDao.persistJob(fullServerJob);

        }
    }

    @Override
    public IJob getJob(JobInfoRoot jobInfoRoot) {

        // Always returns null for any JobInfoRoot.
        return null;
    }

    @Override
    public RecommendedJobOptions getRecommendedJobOptions(Workload workload, ServerInfo sourceServerInfo,
                                                          ServerInfo targetServerInfo, IVimHost targetHost, String sourceSystemState) {
        // Step 1: Populate the target SystemStateDefinition
        String targetSystemStateDef = fullserverDao.getSSMModule().systemStateDefinition(log);

        // Step 2: Build SSM Configuration having source and target SystemStateDefinition
        fullserverDao.getSSMModule().buildSSMConfiguration(log, sourceSystemState, targetSystemStateDef);

        // Step 3: Fetch baseline SystemStateOptions from the SSM Configuration
        RecommendedJobOptionsHelper recHelper = new RecommendedJobOptionsHelper(sourceServerInfo, targetServerInfo);
        // The helper supplies the full-server baseline. Its system state options are then replaced
        // by the ones the SSM module built in steps 1 and 2, and the failover options restart from
        // a new, empty FullServerFailoverOptions.
        RecommendedJobOptions recommendedJobOption = recHelper.getRecommendedJobOptionFS(workload);
        recommendedJobOption.getJobOptions().setSystemStateOptions(fullserverDao.getSSMModule().getSystemStateOptions(log));
        recommendedJobOption.getJobOptions().setFullServerFailoverOptions(new FullServerFailoverOptions());

        return recommendedJobOption;
    }


}
