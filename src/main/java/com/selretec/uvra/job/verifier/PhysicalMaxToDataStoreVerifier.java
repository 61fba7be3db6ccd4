/*
 * Checks, for each LVM volume group, that its maximum physical volume size does not exceed the
 * maximum file size of the datastore holding its first physical volume's virtual disk. onRun
 * reports progress 25, reads LvmOptions, and treats missing options as success. Otherwise it turns
 * the result of verify into SUCCESS or ERROR with the matching key and reports 100. verify opens a
 * VimService, builds a map from datastore URL to maximum file size for the replica host's
 * datastores, and releases the service in finally. A missing datastore or an oversized volume
 * group fails the check.
 */
package com.selretec.uvra.job.verifier;

import com.google.common.collect.Maps;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.vimwrapper.IVimDatastore;
import com.selretec.vimwrapper.VimService;

import contract.jobs.doubletake.VerificationStep;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfVolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.PhysicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

/**
 * Verifies Physical volume size to data store size
 */
public class PhysicalMaxToDataStoreVerifier extends Verifier {
    private final String StatusInProgressKey = "UvraPhysicalVolumeDataStoreInProgress";
    private final String StatusSuccessKey    = "UvraPhysicalVolumeDataStoreKeySuccess";
    private final String StatusErrorKey      = "UvraPhysicalVolumeDataStoreKeyError";

    private static Log log = LoggingManager.getStaticLogger(PhysicalMaxToDataStoreVerifier.class);

    private DiskConfigurationProvider diskConfigurationProvider;
    private VimServiceProvider vimServiceProvider;

    public PhysicalMaxToDataStoreVerifier( VerificationActivity ownerActivity,
                                            DiskConfigurationProvider diskConfigurationProvider,
                                            VimServiceProvider vimServiceProvider) {

        super( ownerActivity );
        this.diskConfigurationProvider = diskConfigurationProvider;
        this.vimServiceProvider = vimServiceProvider;
    }

    @Override
    protected void onRun( VerificationStep vstep ) throws Exception {
        vstep.setProgress( 25 );
        getOwnerActivity().updateVerificationStep( vstep );

        LvmOptions lvmOptions = diskConfigurationProvider.getLvmOptions();

        // Without LVM options there are no volume groups to place on datastores, so the step
        // passes.
        if( lvmOptions == null ) {
            vstep.setStatus( VerificationStatus.SUCCESS );
            vstep.setMessageKey( StatusSuccessKey );
        } else {
            ArrayOfVolumeGroup arrayOfvolumeGroup = lvmOptions.getVolumeGroup();
            boolean isLogicalVolumePossibleOnPhysicalSize = verify( arrayOfvolumeGroup.getVolumeGroup() );

            if( isLogicalVolumePossibleOnPhysicalSize ) {
                vstep.setStatus( VerificationStatus.SUCCESS );
                vstep.setMessageKey( StatusSuccessKey );
            }
            else {
                vstep.setStatus( VerificationStatus.ERROR );
                vstep.setMessageKey( StatusErrorKey );
            }
        }

        vstep.setProgress( 100 );
        getOwnerActivity().updateVerificationStep( vstep );
    }

    /**
     * The datastore list is fetched once and looked up for every group. The first failing group
     * returns false, and the finally block still releases the service.
     */
    private boolean verify( List<VolumeGroup> volumeGroupList ) throws Exception {
        VimService vimService = null;
        try {
            vimService = vimServiceProvider.newVimService();
            List<IVimDatastore> dataStoresList = vimServiceProvider.getReplicaHostDatastoreList( vimService );
            // The map is keyed by datastore URL; if two datastores report the same URL, the later
            // one overwrites the earlier.
            Map<String, Long> dataStoreToSizeMap = Maps.newHashMap();
            for ( IVimDatastore vimDatastore : dataStoresList ) {
                dataStoreToSizeMap.put( vimDatastore.getUrl(), vimDatastore.getMaxFileSize() );
            }

            for ( VolumeGroup volumeGroup : volumeGroupList ) {
                // Only the first physical volume's path decides which datastore the group is
                // measured against. A group with an empty physical volume list makes get(0) throw
                // IndexOutOfBoundsException.
                PhysicalVolume physicalVolume = volumeGroup.getPhysicalVolume().getPhysicalVolume().get( 0 );
                String vmfsPath = physicalVolume.getVirtualDiskPath();
                // The lookup needs an exact string match between the virtual disk path and a
                // datastore URL.
                if ( dataStoreToSizeMap.containsKey( vmfsPath ) ) {
                    // The stored Long is unboxed for the comparison. For example, a group whose
                    // largest physical volume is 300 GB fails against a datastore whose maximum
                    // file size is 256 GB.
                    if ( volumeGroup.getMaxPhysicalVolumeSize() > dataStoreToSizeMap.get( vmfsPath ) ) {
                        log.error( "Maximum size of physical volume on " + volumeGroup.getName() + " (" + volumeGroup.getMaxPhysicalVolumeSize() +
                                " bytes) is greater than the maximum file size allowed on datastore " + vmfsPath + " (" + dataStoreToSizeMap.get( vmfsPath )
                                + " bytes)." );
                        return false;
                    }
                } else {
                    // An unmatched path counts as a failure rather than being skipped, so the step
                    // reports ERROR.
                    log.error( "Cannot find the datastore " + vmfsPath + "." );
                    return false;
                }
            }
        } finally {
            // vimService may still be null here if newVimService threw, and it is passed to
            // releaseVimService regardless.
            vimServiceProvider.releaseVimService( vimService );
        }

        return true;
	}
	
	@Override
	public VerificationStep computeInitialUpdate() {
		// The step starts IN_PROGRESS at progress 0, cannot be auto-fixed, and has its index from
		// getStepNumber.
		VerificationStep vstep = new VerificationStep();
		
		vstep.setCanFix( false );
		vstep.setId( "UvraPhysicalVolumeDataStoreVerifier" );
		vstep.setIndex( getStepNumber() );
		vstep.setMessageFormatParameters( null );
		vstep.setMessageKey( StatusInProgressKey );
		vstep.setProgress( 0 );
		vstep.setStatus( VerificationStatus.IN_PROGRESS );
		vstep.setTitleKey( "UvraPhysicalVolumeDataStoreTitleKey" );
		
		return vstep;
	}
}
