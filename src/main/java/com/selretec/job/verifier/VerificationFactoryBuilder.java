/*
 * Chooses the verifier factory for a job from an injected set. The first factory that accepts the
 * job type is returned, whether the type is passed in directly or read from the cached job for an
 * id. If no factory accepts the type, a RuntimeException naming the type is thrown.
 */
package com.selretec.job.verifier;

import com.selretec.job.IJob;
import com.selretec.job.IVerifierFactory;
import com.selretec.job.JobCache;

import java.util.Set;

import javax.inject.Inject;

public class VerificationFactoryBuilder {
    /**
     * When several factories accept the same type, the set's iteration order decides which one is
     * returned.
     */
    private final Set<IVerifierFactory> verifierList;
    private final JobCache jobCache;

    @Inject
    VerificationFactoryBuilder(Set<IVerifierFactory> verifierList, JobCache jobCache) {
        this.verifierList = verifierList;
        this.jobCache = jobCache;
    }

    public IVerifierFactory getFactory(String jobType) {

        for (IVerifierFactory verifier : verifierList) {
            if (verifier.isJobSupportedByVerifierFactory(jobType)) {
                return verifier;
            }
        }

        throw new RuntimeException("Cannot verify jobs with jobtype: " + jobType);
    }

    public IVerifierFactory getFactoryBasedonJobid(String jobId) throws Exception {

        // The job type comes from the cached job's info; matching then proceeds as in getFactory.
        IJob jobIncache = jobCache.getJobFromCache(jobId);
        String jobType = jobIncache.getInfo().getJobType();
        for (IVerifierFactory verifier : verifierList) {
            if (verifier.isJobSupportedByVerifierFactory(jobType)) {
                return verifier;
            }
        }

        throw new RuntimeException("Cannot verify jobs with jobtype: " + jobType);
    }
}
