/*
 * Routes job creation and recommended-option requests to the builder registered for a workload
 * type name. The injected builders are indexed once, in the constructor, by the type each one
 * reports supporting. Each lookup method then picks a builder by that name and returns null when
 * none is registered, so callers must check for null before using the result.
 */
package com.selretec.uvra.job;

import com.selretec.job.IFactoryBuilder;
import com.selretec.job.IJob;
import com.selretec.vimwrapper.IVimHost;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.datacontract.schemas._2004._07.doubletake_common.Workload;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobQualificationResults;
import org.datacontract.schemas._2004._07.doubletake_jobs.RecommendedJobOptions;

public class JobFactory
{
    /**
     * Keyed by workload type name; a ConcurrentHashMap lets several threads read it without extra
     * locking, and it is written only during construction.
     */
    private final ConcurrentHashMap<String, IFactoryBuilder> factoryBuilderMap = new ConcurrentHashMap<String, IFactoryBuilder>();

    @Inject
    JobFactory(Set<IFactoryBuilder> factoryBuilders)
    {
        //Create a map of factory builders for different workload types
        for(IFactoryBuilder factoryBuilder : factoryBuilders)
        {
            // If two builders report the same type, only the one iterated last is kept, and the
            // Set's iteration order decides which one that is; a null type name makes put throw
            // NullPointerException.
            factoryBuilderMap.put(factoryBuilder.workloadTypeSupported(), factoryBuilder);
        }
    }

    //If registered factory builder map contains the workload type supported returns true else false
    public boolean isCompatible(String workloadType)
    {
        if(factoryBuilderMap.get(workloadType) == null)
        {
            return false;
        }
        return true;
    }

    public IJob create(CreateOptions createOptions)
    {
        // The type name is read through the options' job options and workload, so each of these
        // must be non-null.
        String jobType = createOptions.getJobOptions().getWorkload().getWorkloadTypeName();
        IFactoryBuilder factoryBuilder = this.factoryBuilderMap.get(jobType);
        if(factoryBuilder == null)
        {
            // An unregistered type yields null rather than an exception.
            return null;
        }
        return factoryBuilder.create(createOptions);
    }

    public JobQualificationResults getQualificationResults(JobCredentials jobCredentials)
    {
      return null;
    }

    public RecommendedJobOptions getRecommendedJobOptions(Workload workload, ServerInfo sourceServerInfo,
                                                          ServerInfo targetServerInfo, IVimHost targetHost,
                                                           String sourceSystemState)
    {
        // Uses the same lookup as create, but the type name comes from the workload passed in.
        IFactoryBuilder factoryBuilder = this.factoryBuilderMap.get(workload.getWorkloadTypeName());
        if(factoryBuilder == null)
        {
            return null;
        }
        return factoryBuilder.getRecommendedJobOptions(workload, sourceServerInfo, targetServerInfo, targetHost, sourceSystemState);
    }

    public RecommendedJobOptions updateRecommendedJobOptions(JobQualificationResults jobQualificationResults,
                                                             JobOptions currentOptions, Workload workload,
                                                             JobCredentials jobCredentials)
    {
        return null;
    }

    public IJob createAndInitialize(String jobType, JobInfo jobInfo)
    {
        // Unlike create, the type name is given directly instead of being read from options, and
        // the builder receives the stored JobInfo.
        IFactoryBuilder factoryBuilder = this.factoryBuilderMap.get(jobType);
        if(factoryBuilder == null)
        {
            return null;
        }
        return factoryBuilder.createAndInitialize(jobInfo);
    }
}
