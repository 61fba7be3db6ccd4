/*
 * Creates the replica VM from the job's replica configuration, and on destroy powers it off and
 * deletes it if it exists. build wraps the creation in a low-level state entry: the entry is
 * removed on success, or marked ERROR on failure before the exception is rethrown.
 * buildVimCreationInfo needs the live VimService only to resolve the storage location from
 * replicaPath, so it must be called after newVimService. destroy records its own state entry and
 * catches failures from the VIM calls, so it reaches the removal of that entry whether or not
 * those calls fail.
 */
package com.selretec.uvra.job.realizables;

import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.vimwrapper.VimCreationInfo;
import com.selretec.vimwrapper.VimService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class CreateVm implements Realizable
{
    private Log log;
    private ReplicaConfiguration replicaConfiguration;
    private VimServiceProvider vimServiceProvider;
    private String replicaPath;
    private String jobId;
    private RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;

    public CreateVm(Log log, ReplicaConfiguration replicaConfiguration, VimServiceProvider vimServiceProvider, String replicaPath, String jobId, RealizableLevelExtendedLowLevelStateProvider lowlevelProvider)
    {
        this.log = log;
        this.replicaConfiguration = replicaConfiguration;
        this.vimServiceProvider = vimServiceProvider;
        this.replicaPath = replicaPath;
        this.jobId = jobId;
        this.lowlevelProvider = lowlevelProvider;
    }

    public void build() throws Exception
    {
        lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateCreateVMBuild.toString());
        VimService vimService = null;
        try
        {
            vimService = vimServiceProvider.newVimService();
            VimCreationInfo vimCreateInfo = buildVimCreationInfo(vimService);
            log.info("Creating virtual machine " + vimCreateInfo.getName() + " for job " + jobId);
            // The creation call receives only the creation info; the VimService taken above serves
            // only to build that info and is released in finally.
            vimServiceProvider.CreateVm(vimCreateInfo);
        }
        catch (Exception e)
        {
            lowlevelProvider.updateExtendedLowLevelStateHealth(LowLevelStateMessageId.LowLevelStateCreateVMBuild.toString(), Health.ERROR);
            throw e;
        }
        finally
        {
            vimServiceProvider.releaseVimService(vimService);
        }

        lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateCreateVMBuild.toString());

    }

    VimCreationInfo buildVimCreationInfo(VimService vimService) throws Exception
    {
        VimCreationInfo result = new VimCreationInfo();

        result.setName(replicaConfiguration.getReplicaDisplayName());
        result.setGuestId(replicaConfiguration.getReplicaOperatingSystem());
        result.setNumCPU(replicaConfiguration.getReplicaNumberOfCpus());
        result.setMemoryMB(replicaConfiguration.getReplicaMemoryInMB());
        // The LSI Logic flag is set to true for every VM this step creates, independent of the
        // configuration.
        result.setLsiLogicDriver(true);
        result.setNicType(replicaConfiguration.getNicType());
        result.setNicMapping(replicaConfiguration.getNicMapping());
        // Resolved through the VimService passed in, from the replicaPath given at construction.
        result.setLocation(vimServiceProvider.getStorageLocation(vimService, replicaPath));

        return result;
    }

    public void destroy() throws Exception
    {
        lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateCreateVMDestroy.toString());
        try
        {
            // Power the replica off before destroying it; a failure here is
            // tolerated since the VM may already be off.
            try
            {
                vimServiceProvider.turnOffReplicaVm(replicaConfiguration.getReplicaDisplayName());
            }
            catch (Exception e)
            {
                log.debug("Vm may already be powered off", e);
            }

            // Existence is checked separately, so deletion is attempted only when the provider
            // reports that the VM exists, whatever the power-off outcome.
            if (vimServiceProvider.replicaVmExists(replicaConfiguration.getReplicaDisplayName()))
            {
                log.info("Destroying replica virtual machine " + replicaConfiguration.getReplicaDisplayName() + " for job " + jobId);
                vimServiceProvider.destroyReplicaVM(replicaConfiguration.getReplicaDisplayName());
            }
            else
            {
                log.info("Replica virtual machine could not be found, so no deletion attempt will be made.");
            }
        }
        catch (Exception ex)
        {
            // Failures from the existence check or the deletion are logged as warnings and not
            // rethrown, so the state entry below is still removed.
            log.warn("Could not destroy replica virtual machine: " + replicaConfiguration.getReplicaDisplayName(), ex);
        }

        // Unlike build, destroy never marks its entry ERROR; it removes the entry on both
        // outcomes.
        lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateCreateVMDestroy.toString());
    }

    public List<Verifier> getVerifiers(VerificationActivity activity)
    {
        return null;
    }

    public String getBuildText()
    {
        return null;
    }

    public String getDestroyText()
    {
        return null;
    }

    public Log getLog()
    {
        return null;
    }

    /**
     * The low-level hooks are empty; state is tracked through lowlevelProvider instead.
     */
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
