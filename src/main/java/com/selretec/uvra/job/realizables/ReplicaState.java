/*
 * Powers on the replica VM named in the replica configuration when build runs, by handing its
 * display name to the VIM service provider. destroy does nothing, and the getters return null for
 * verifiers, text and log.
 */
package com.selretec.uvra.job.realizables;

import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;

import java.util.List;

import org.apache.commons.logging.Log;

import vim25.FileFaultFaultMsg;
import vim25.InsufficientResourcesFaultFaultMsg;
import vim25.InvalidStateFaultMsg;
import vim25.RuntimeFaultFaultMsg;
import vim25.TaskInProgressFaultMsg;
import vim25.VmConfigFaultFaultMsg;

public class ReplicaState implements Realizable
{
    /**
     * Both are set once by the constructor and read only by build.
     */
    private VimServiceProvider vimServiceProvider;
    private ReplicaConfiguration replicaConfiguration;

    public ReplicaState(VimServiceProvider vimServiceProvider,
            ReplicaConfiguration replicaConfiguration)
    {
        this.vimServiceProvider = vimServiceProvider;
        this.replicaConfiguration = replicaConfiguration;
    }

    @Override
    public void build() throws Exception
    {
        startupReplicaVmNoThrow(vimServiceProvider,
                replicaConfiguration.getReplicaDisplayName());
    }

    /**
     * Only forwards to powerOnReplica and catches nothing, so any fault from powering on
     * propagates through build to its caller.
     */
    private void startupReplicaVmNoThrow(VimServiceProvider vimServiceProvider,
            String replicaDisplayName) throws TaskInProgressFaultMsg, RuntimeFaultFaultMsg,
            VmConfigFaultFaultMsg, InvalidStateFaultMsg, InsufficientResourcesFaultFaultMsg,
            FileFaultFaultMsg, Exception
    {
        vimServiceProvider.powerOnReplica(replicaDisplayName);
    }

    @Override
    public void destroy() throws Exception
    {

    }

    /**
     * Null is returned rather than an empty verifier list.
     */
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

    /**
     * No log is kept, so callers get null.
     */
    @Override
    public Log getLog()
    {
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
