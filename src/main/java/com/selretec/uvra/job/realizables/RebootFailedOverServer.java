/*
 * Reboots the machine this code runs on when build is called, using a fresh SystemStateChanger;
 * every other member is empty or returns null.
 */
package com.selretec.uvra.job.realizables;

import com.selretec.common.utils.SystemStateChanger;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;

import java.util.List;

import org.apache.commons.logging.Log;

public class RebootFailedOverServer implements Realizable
{

    @Override
    public void build() throws Exception
    {
        // A new SystemStateChanger is made for each build; nothing is kept between calls.
        SystemStateChanger systemStateChanger = new SystemStateChanger();
        systemStateChanger.rebootThisServer();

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
        return null;
    }

    @Override
    public String getDestroyText()
    {
        return null;
    }

    @Override
    public Log getLog()
    {
        // No log is provided, so callers get null here and from getBuildText.
        return null;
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
