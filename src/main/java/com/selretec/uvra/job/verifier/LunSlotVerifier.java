/*
 * Verifies that the appliance VM can attach every physical disk in the disk configuration, either
 * in free SCSI slots or by adding controllers up to a total of four. onRun counts the disks,
 * reports progress 25, opens a VimService to fetch the appliance VM, and calls
 * checkSlotAvailability. The service is released afterwards whatever happens. The boolean result
 * becomes SUCCESS with a success key, or ERROR; on error, the message key was already set inside
 * checkSlotAvailability.
 */
package com.selretec.uvra.job.verifier;

import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.ScsiTuple_Bus_UnitNumber_ControllerKey;
import com.selretec.vimwrapper.VimService;

import contract.jobs.doubletake.VerificationStep;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class LunSlotVerifier extends Verifier {

    private static Log log = LoggingManager.getStaticLogger(LunSlotVerifier.class);

    private DiskConfigurationProvider diskConfigurationProvider;
    private VimServiceProvider vimServiceProvider;

    public LunSlotVerifier( VerificationActivity ownerActivity,
            DiskConfigurationProvider diskConfigurationProvider,
            VimServiceProvider vimServiceProvider) {

        super( ownerActivity );
        this.diskConfigurationProvider = diskConfigurationProvider;
        this.vimServiceProvider = vimServiceProvider;
    }

    @Override
    public VerificationStep computeInitialUpdate() {
        VerificationStep vstep = new VerificationStep();

        vstep.setCanFix( false );
        vstep.setId( "LvraLunSlotVerifier" );
        vstep.setIndex( getStepNumber() );
        vstep.setMessageFormatParameters( null );
        vstep.setMessageKey( "LvraLunSlotVerifierMessageKeyInProgress" );
        vstep.setProgress( 0 );
        vstep.setStatus( VerificationStatus.IN_PROGRESS );
        vstep.setTitleKey( "LvraLunSlotVerifierTitleKey" );

        return vstep;
    }

    @Override
    protected void onRun( VerificationStep vstep ) throws Exception {
        // count all physical disks
        int requiredDiskCount = diskConfigurationProvider.concatenateAllPhysicalDisks().size();
        vstep.setProgress( 25 );
        getOwnerActivity().updateVerificationStep( vstep );

        // The Boolean stays null if the slot check never assigns it, and null is treated the same
        // as false below.
        Boolean slotsAvailable = null;

        VimService vimService = null;
        try {
            vimService = vimServiceProvider.newVimService();
            slotsAvailable = checkSlotAvailability( vimServiceProvider.retrieveApplianceVm( vimService ), requiredDiskCount, vstep );
        } finally {
            // Release happens in finally, so the VimService is returned even when VM retrieval or
            // the slot check throws.
            vimServiceProvider.releaseVimService( vimService );
        }

        if ( slotsAvailable != null && slotsAvailable ) {
            vstep.setMessageKey( "LvraLunSlotVerifierMessageKeySuccess" );
            vstep.setStatus( VerificationStatus.SUCCESS );
        } else {
            // No message key is set here; on a false result checkSlotAvailability has already set
            // the not-enough-controllers key.
            vstep.setStatus( VerificationStatus.ERROR );
        }
        vstep.setProgress( 100 );

        getOwnerActivity().updateVerificationStep( vstep );
    }

    /**
     * Checks whether the VM has enough free SCSI slots, or can get enough new controllers, for the required disks.
     * Sets an error message key on the step when too many controllers would be needed.
     */
    protected boolean checkSlotAvailability( IVimVm vm, int requiredDiskCount, VerificationStep vstep ) throws Exception {
        List<ScsiTuple_Bus_UnitNumber_ControllerKey> availableSlotsOnVm = vm.computeAvailableScsiSlots();
        int availableSlotsSize = availableSlotsOnVm.size();
        // The comparison is strict, so when free slots exactly equal the disk count, the
        // controller calculation still runs (with zero new slots it needs zero new controllers).
        if ( availableSlotsSize > requiredDiskCount ) {
            return true;
        } else {
            // compute how many new controllers are needed (15 slots per controller, at most 4 controllers)
            int numberOfNewSlots = requiredDiskCount - availableSlotsOnVm.size();
            int numberOfInUseControllers = vm.retrieveScsiControllersInfo().size();
            // Ceiling division by 15 slots per controller. For example, 20 disks with 4 free slots
            // need 16 new slots, and (16 + 14) / 15 = 2 controllers. With 3 controllers in use, 3
            // + 2 = 5 exceeds 4 and the check fails; with 2 in use it passes.
            int numberOfNewControllersRequired = ( numberOfNewSlots + 15 - 1 ) / 15;
            if ( numberOfInUseControllers + numberOfNewControllersRequired > 4 ) {
                // The logged message states how many controllers were needed and the disk count,
                // while the step only carries the message key.
                String message = "" + numberOfNewControllersRequired + " new SCSI controller(s) for " + requiredDiskCount
                        + " disks would cause the total number of scsi controllers to exceed " + 4;
                log.error( message );
                vstep.setMessageKey("LvraLunSlotVerifierMessageKeyNotEnoughControllersError");
                return false;
            } else {
                return true;
            }
        }
    }
}
