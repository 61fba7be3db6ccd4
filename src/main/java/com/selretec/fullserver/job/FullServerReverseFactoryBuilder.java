/*
 * Factory for reverse full-server jobs, built from an existing JobInfo through an injected
 * FullServerReverseDaoImpl. createAndInitialize is the only method here that produces a job;
 * create, getJob and getRecommendedJobOptions each return null.
 */
package com.selretec.fullserver.job;

import com.selretec.common.utils.persistence.JobInfoRoot;
import com.selretec.fullserver.domain.FullServerReverseDaoImpl;
import com.selretec.job.IFactoryBuilder;
import com.selretec.job.IJob;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.vimwrapper.IVimHost;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_common.Workload;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.RecommendedJobOptions;

public class FullServerReverseFactoryBuilder implements IFactoryBuilder {
    private FullServerReverseDaoImpl fullserverDao;
    private static Log log = LoggingManager.getStaticLogger(FullServerFactoryBuilder.class);

    @Override
    public String workloadTypeSupported() {
        return "FullServerReverse";
    }

    @Inject
    public FullServerReverseFactoryBuilder(FullServerReverseDaoImpl fullserverDao) {

        this.fullserverDao = fullserverDao;
    }

    @Override
    public IJob create(CreateOptions createOptions) {

        return null;
    }

    /**
     * The DAO builds the job in PUBLISH mode. Any failure is logged and rethrown wrapped in
     * RuntimeException. The job is persisted only after its initial state has been set.
     */
    @Override
    public IJob createAndInitialize(JobInfo jobInfo) {
        FullServerReverseJob job;
        try {
            job = fullserverDao.createJob(jobInfo, FullServerReverseDaoImpl.CreationMode.PUBLISH);
        } catch (Exception e) {
            log.error("Unable To Create Reverse job", e);
            throw new RuntimeException(e);
        }
        fullserverDao.setInitialState(job);
        fullserverDao.persistJob(job);
        return job;
    }

    @Override
    public IJob getJob(JobInfoRoot jobInfoRoot) {

        return null;
    }

    @Override
    public RecommendedJobOptions getRecommendedJobOptions(Workload workload, ServerInfo sourceServerInfo,
                                                          ServerInfo targetServerInfo, IVimHost targetHost, String sourceSystemState) {

        return null;
    }

}
