/*
 * Checks that, in every LVM volume group, the summed logical volume sizes after extent adjustment
 * do not exceed the size reported for the source volume group. onRun reports progress 25, reads
 * LvmOptions, and treats missing options as success. Otherwise it maps the result of
 * verifyLogicalVolumeSizeInVolumeGroup to SUCCESS or ERROR before reporting 100. Unlike the
 * physical-volume comparison, no group is skipped for pre-existing disks and no per-disk overhead
 * is subtracted.
 */
package com.selretec.uvra.job.verifier;

import com.selretec.common.utils.StorageUnit;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfVolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class LogicalVolumeSpaceInVolumeGroupVerifier extends Verifier {
	private final String StatusInProgressKey    = "UvraLogicalVolumeSpaceInProgress";
	private final String StatusSuccessKey 	    = "UvraLogicalVolumeSpaceKeySuccess";
	private final String StatusErrorKey         = "UvraLogicalVolumeSpaceKeyError";
	/**
	 * The extent size in bytes is used here only to adjust the logical volume total.
	 */
	private final long   PhysicalExtent         = 4L * StorageUnit.MB.getBytes(); //4 MB extent
    
	private static Log log = LoggingManager.getStaticLogger(LogicalVolumeSpaceInVolumeGroupVerifier.class);
		
	private DiskConfigurationProvider diskConfigurationProvider;
	
	public LogicalVolumeSpaceInVolumeGroupVerifier( VerificationActivity ownerActivity,
											DiskConfigurationProvider diskConfigurationProvider) {
		super( ownerActivity );
		this.diskConfigurationProvider = diskConfigurationProvider;
	}
	
	@Override
	protected void onRun( VerificationStep vstep ) throws Exception {
		vstep.setProgress( 25 );
		getOwnerActivity().updateVerificationStep( vstep );
		
		LvmOptions lvmOptions = diskConfigurationProvider.getLvmOptions();
				
		// With no LVM options there are no volume groups to check, so the step passes.
		if( lvmOptions == null ) {
			vstep.setStatus( VerificationStatus.SUCCESS );
			vstep.setMessageKey( StatusSuccessKey );
		} else {
			ArrayOfVolumeGroup arrayOfvolumeGroup = lvmOptions.getVolumeGroup();						
			boolean isLogicalVolumePossibleOnPhysicalSize = verifyLogicalVolumeSizeInVolumeGroup( arrayOfvolumeGroup.getVolumeGroup() );
			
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
	 * Stops at the first group whose adjusted logical total exceeds getSourceVolumeGroupSize and
	 * returns false. An empty group list returns true.
	 */
	private boolean verifyLogicalVolumeSizeInVolumeGroup( List<VolumeGroup> volumeGroupList ) {		
		long totalSizeOfLogicalVolume = 0;
		long volumeGroupSize = 0;		
	
		for( VolumeGroup volumeGroup : volumeGroupList ) {
			List<LogicalVolume> logicalVolumeList = volumeGroup.getLogicalVolume().getLogicalVolume();
			
			totalSizeOfLogicalVolume = getTotalSizeOfLogicalVolume( logicalVolumeList );
			// The comparison target is the source volume group's size, not the sum of the new
			// physical volumes.
			volumeGroupSize = volumeGroup.getSourceVolumeGroupSize();
			
			// Worked example: logical volumes summing to 1022 MB become 1024 MB after adjustment
			// (1022 % 4 = 2). A source group of 1024 MB passes because the comparison is strict,
			// whereas a 1023 MB group fails.
			if( totalSizeOfLogicalVolume > volumeGroupSize ) {
				log.error( "Total size of logical volume (" + StorageUnit.getSizeInMB( totalSizeOfLogicalVolume ) + 
						   "MB) is greater than the size of volume group(" + StorageUnit.getSizeInMB( volumeGroupSize ) + "MB)." );
				return false;
			}
		}
		
		return true;
	}
	
	private long getTotalSizeOfLogicalVolume( List<LogicalVolume> logicalVolumeList ){
		long size = 0;
		for( LogicalVolume logicalVolume : logicalVolumeList ) {
			size += logicalVolume.getDesiredSize();
		}	
		// The sum plus its remainder modulo 4 MB is returned. For example, 10 MB becomes 12 MB,
		// and 12 MB stays 12 MB.
		return size + ( size % PhysicalExtent ); 
	}
	
	@Override
	public VerificationStep computeInitialUpdate() {
		// The step starts IN_PROGRESS at 0 with no message parameters and cannot be auto-fixed.
		VerificationStep vstep = new VerificationStep();
		
		vstep.setCanFix( false );
		vstep.setId( "UvraLogicalVolumeSpaceVerifier" );
		vstep.setIndex( getStepNumber() );
		vstep.setMessageFormatParameters( null );
		vstep.setMessageKey( StatusInProgressKey );
		vstep.setProgress( 0 );
		vstep.setStatus( VerificationStatus.IN_PROGRESS );
		vstep.setTitleKey( "UvraLogicalVolumeSpaceTitleKey" );
		
		return vstep;
	}
}
