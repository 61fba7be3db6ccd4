/*
 * Plugs the "Lvra" workload type into the job framework by forwarding job creation and loading to
 * UvraDaoImpl and recommendations to RecommendedJobOptionsHelper. create publishes a new job, and
 * getJob loads one from a persisted root. createAndInitialize loads a job from bare JobInfo and
 * resets it to its initial state.
 */
package com.selretec.uvra.job;

import com.selretec.common.utils.persistence.JobInfoRoot;
import com.selretec.job.IFactoryBuilder;
import com.selretec.job.IJob;
import com.selretec.uvra.domain.UvraDaoImpl;
import com.selretec.vimwrapper.IVimHost;

import javax.inject.Inject;

import org.datacontract.schemas._2004._07.doubletake_common.Workload;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.RecommendedJobOptions;

/**
 * Builds Lvra jobs, which replicate onto disks of the appliance, through UvraDaoImpl.
 */
public class LvraFactoryBuilder implements IFactoryBuilder {
    private final UvraDaoImpl uvraDao;

    @Inject
    LvraFactoryBuilder(UvraDaoImpl uvraDao) {
        this.uvraDao = uvraDao;
    }

    @Override
    public String workloadTypeSupported() {
        return "Lvra";
    }

    @Override
    public IJob create(CreateOptions createOptions) {
        try {
            // Any exception from the DAO is rethrown unchecked, with the original kept as its
            // cause, because the interface method declares none.
            return uvraDao.createJob(createOptions, UvraDaoImpl.CreationMode.PUBLISH);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public IJob getJob(JobInfoRoot jobInfoRoot) {
        return uvraDao.getJob(jobInfoRoot);
    }

    @Override
    public IJob createAndInitialize(JobInfo jobInfo) {
        // A bare JobInfo is wrapped in a new root so it can use the same DAO loading path as
        // getJob; setInitialState runs before the job is returned.
        JobInfoRoot root = new JobInfoRoot();
        root.setJobInfo(jobInfo);
        UvraIScsiJob job = uvraDao.getJob(root);
        uvraDao.setInitialState(job);
        return job;
    }

    @Override
    public RecommendedJobOptions getRecommendedJobOptions(Workload workload, ServerInfo sourceServerInfo,
                                                          ServerInfo targetServerInfo, IVimHost targetHost, String sourceSystemState) {
        return new RecommendedJobOptionsHelper(sourceServerInfo, targetServerInfo, targetHost).getRecommendedJobOption(workload);
    }
}
