/*
 * For each LVM volume group that the disk configuration builds only from new disks, checks that
 * the summed logical volume sizes fit into the summed physical volume sizes once a per-disk extent
 * overhead is taken off. onRun reports progress 25 and reads LvmOptions from the
 * DiskConfigurationProvider. It passes the volume group list to
 * verifyLogicalVolumeToPhysicalVolume and turns the boolean into SUCCESS or ERROR with the
 * matching message key before reporting 100. When no LVM options exist, the step passes without
 * looking at any volume. computeInitialUpdate builds the IN_PROGRESS step that onRun later fills
 * in.
 */
package com.selretec.uvra.job.verifier;

import com.selretec.common.utils.StorageUnit;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.uvra.job.VolumeOptionsHelper;

import contract.jobs.doubletake.VerificationStep;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfVolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.PhysicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class LVMSpaceVerifier extends Verifier {
	private final String StatusInProgressKey    = "UvraLVMSpaceInProgress";
	private final String StatusSuccessKey 	    = "UvraLVMSpaceKeySuccess";
	private final String StatusErrorKey         = "UvraLVMSpaceKeyError";
	/**
	 * The extent size in bytes serves two purposes: it is subtracted once per physical volume as
	 * overhead, and it is the unit used when adjusting logical volume totals.
	 */
	private final long   PhysicalExtent         = 4L * StorageUnit.MB.getBytes(); //4 MB extent
    
	private static Log log = LoggingManager.getStaticLogger(LVMSpaceVerifier.class);
		
	private DiskConfigurationProvider diskConfigurationProvider;
	
	public LVMSpaceVerifier( VerificationActivity ownerActivity,
							 DiskConfigurationProvider diskConfigurationProvider ) {
		super( ownerActivity );
		this.diskConfigurationProvider = diskConfigurationProvider;
	}
	
	@Override
	protected void onRun( VerificationStep vstep ) throws Exception {
		// Progress is published before the provider is queried, so the owner activity sees the
		// step has started even if reading the LVM options is slow or throws.
		vstep.setProgress( 25 );
		getOwnerActivity().updateVerificationStep( vstep );
		
		LvmOptions lvmOptions = diskConfigurationProvider.getLvmOptions();
				
		// Null options means no LVM layout was requested, so there is nothing to compare and the
		// step passes.
		if( lvmOptions == null ) {
			vstep.setStatus( VerificationStatus.SUCCESS );
			vstep.setMessageKey( StatusSuccessKey );
		} else {
			ArrayOfVolumeGroup arrayOfvolumeGroup = lvmOptions.getVolumeGroup();						
			boolean isLogicalVolumePossibleOnPhysicalSize = verifyLogicalVolumeToPhysicalVolume( arrayOfvolumeGroup.getVolumeGroup() );
			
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
	 * Each group is judged on its own: both totals are overwritten on every pass rather than
	 * accumulated across groups. The method returns false at the first group whose logical total
	 * exceeds its usable physical total.
	 */
	private boolean verifyLogicalVolumeToPhysicalVolume( List<VolumeGroup> volumeGroupList ) {		
		long totalSizeOfLogicalVolume = 0;
		long totalSizeOfPhysicalVolume = 0;
		
		for( VolumeGroup volumeGroup : volumeGroupList ) 
		{	
			//If we are using an existing volume group we dont need to verify the logical and physical volume.
			if( usesPreExistingDisks( volumeGroup ) ) {
				continue;
			}
			
			List<LogicalVolume> logicalVolumeList = volumeGroup.getLogicalVolume().getLogicalVolume();
			List<PhysicalVolume> physicalVolumeList = volumeGroup.getPhysicalVolume().getPhysicalVolume();
			
			totalSizeOfLogicalVolume = getTotalSizeOfLogicalVolume( logicalVolumeList );
			totalSizeOfPhysicalVolume = getTotalSizeOfPhysicalVolume( physicalVolumeList );
			//Reduce the total size of physical volume by the physical extent * number of physical volumes.
			totalSizeOfPhysicalVolume = totalSizeOfPhysicalVolume - ( PhysicalExtent * physicalVolumeList.size() );
				
			// Worked example: two 100 MB physical volumes give 200 MB minus 2 × 4 MB, so 192 MB is
			// usable. Logical volumes summing to 190 MB become 192 MB after adjustment (190 % 4 =
			// 2), so they fit. At 194 MB the adjusted total is 196 MB, so the check fails.
			if( totalSizeOfLogicalVolume > totalSizeOfPhysicalVolume ) {
				log.error( "Total size of logical volume (" + StorageUnit.getSizeInMB( totalSizeOfLogicalVolume ) + 
						   "MB) is greater than the total size of physical volumes(" + StorageUnit.getSizeInMB( totalSizeOfPhysicalVolume ) + "MB)." );
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * @param volumeGroup
	 * @return true if any physical volume of the volume group is pre-existing. Otherwise return false.
	 */
	private boolean usesPreExistingDisks( VolumeGroup volumeGroup ) {
		if( volumeGroup == null )
			return false;
		
		// A single pre-existing physical volume is enough for the caller to skip the whole group's
		// size comparison.
		for( PhysicalVolume pv : volumeGroup.getPhysicalVolume().getPhysicalVolume() ) {
			if( VolumeOptionsHelper.isPreexisting( pv ) ) {
				return true;
			}
		}
		return false;
	}
	
	private long getTotalSizeOfPhysicalVolume( List<PhysicalVolume> physicalVolumeList ){
		long size = 0;		
		for( PhysicalVolume physicalVolume : physicalVolumeList ) {
			size += physicalVolume.getDesiredSize();
		}
		return size;
	}
	
	private long getTotalSizeOfLogicalVolume( List<LogicalVolume> logicalVolumeList ){
		long size = 0;
		for( LogicalVolume logicalVolume : logicalVolumeList ) {
			size += logicalVolume.getDesiredSize();
		}	
		// The remainder of the sum modulo the extent size is added to the sum. For example, 10 MB
		// gives 10 + 2 = 12 MB, while an exact multiple such as 8 MB is returned unchanged.
		return size + ( size % PhysicalExtent ); 
	}
	
	@Override
	public VerificationStep computeInitialUpdate() {
		// The step cannot be auto-fixed, and its index comes from getStepNumber. The id and title
		// key identify this LVM space check to the owner activity.
		VerificationStep vstep = new VerificationStep();
		
		vstep.setCanFix( false );
		vstep.setId( "UvraLVMSpaceVerifier" );
		vstep.setIndex( getStepNumber() );
		vstep.setMessageFormatParameters( null );
		vstep.setMessageKey( StatusInProgressKey );
		vstep.setProgress( 0 );
		vstep.setStatus( VerificationStatus.IN_PROGRESS );
		vstep.setTitleKey( "UvraLVMSpaceTitleKey" );
		
		return vstep;
	}
}
