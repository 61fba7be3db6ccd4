/*
 * Renames the persisted job to the name given at construction when build runs, logging the new
 * name at debug level first. There is no undo: destroy is empty, and the state hooks do nothing.
 */
package com.selretec.uvra.job.realizables;

import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;

import java.util.List;

import org.apache.commons.logging.Log;

public class RenameJob implements Realizable
{

    /**
     * Set once by the constructor; build reads all three.
     */
    private String newJobName;
    private Log jobLog;
    private JobPersistentProvider jobPersistentProvider;

    public RenameJob(String newJobName, Log jobLog, JobPersistentProvider jobPersistentProvider)
    {
        this.newJobName = newJobName;
        this.jobLog = jobLog;
        this.jobPersistentProvider = jobPersistentProvider;
    }

    @Override
    public void build() throws Exception
    {
        try {
            jobLog.debug("renaming job to " + newJobName);
            jobPersistentProvider.renameJob(newJobName);
        } catch (Throwable t) {
            // Any Throwable from logging or renaming, Errors included, is replaced by a
            // RuntimeException with a fixed message; neither the new name nor the original cause
            // is carried in it.
            throw new RuntimeException("Unable to rename the job");
        }
    }

    @Override
    public void destroy() throws Exception
    {
    }

    @Override
    public List<Verifier> getVerifiers(VerificationActivity activity)
    {
        return null;
    }

    @Override
    public String getBuildText()
    {
        return "renaming job";
    }

    @Override
    public String getDestroyText()
    {
        return null;
    }

    @Override
    public Log getLog()
    {
        return jobLog;
    }

    @Override
    public void addLowLevelStateForRealizable(String extendedLowLevelState)
    {
    }

    @Override
    public void updateLowLevelStateForRealizable(String extendedLowLevelState)
    {
    }

    @Override
    public void updateLowLevelStateForRealizableInError(String extendedLowLevelState)
    {
    }
}
