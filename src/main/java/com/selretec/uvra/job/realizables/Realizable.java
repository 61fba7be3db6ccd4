/*
 * Declares the contract each job step implements: build and destroy do the work, getVerifiers
 * supplies checks for a verification activity, the text and log getters describe the step, and
 * three hooks take extended low-level state strings.
 */
package com.selretec.uvra.job.realizables;

import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;

import java.util.List;

import org.apache.commons.logging.Log;

public interface Realizable
{
    public void build() throws Exception;

    public void destroy() throws Exception;

    public List<Verifier> getVerifiers(VerificationActivity activity);

    public String getBuildText();

    public String getDestroyText();

    public Log getLog();

    public void addLowLevelStateForRealizable(String extendedLowLevelState);

    public void updateLowLevelStateForRealizable(String extendedLowLevelState);

    public void updateLowLevelStateForRealizableInError(String extendedLowLevelState);
}
