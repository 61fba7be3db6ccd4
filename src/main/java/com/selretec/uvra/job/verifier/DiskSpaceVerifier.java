/*
 * Checks that each datastore a replica will use has enough free space, and that no replica disk is
 * sized below the data already on its source volume. getDataStoreSpaceNeededForVolume totals the
 * bytes needed per datastore path: the replica's swap file on its own path, plus the desired size
 * of every volume and every new LVM physical volume. onRun compares each total with the
 * datastore's free space through one VimService. A shortfall on the replica's own path is an
 * ERROR; elsewhere it is a WARNING listing the affected volume names and sizes. Unless an ERROR
 * was set, a second pass over plain and logical volumes warns about the first under-sized disk,
 * and a step still IN_PROGRESS ends as SUCCESS.
 */
package com.selretec.uvra.job.verifier;

import com.google.common.collect.Lists;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.utils.StorageUnit;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.uvra.job.DiskOrigin;
import com.selretec.vimwrapper.IVimDatastore;
import com.selretec.vimwrapper.VimService;

import contract.jobs.doubletake.VerificationStep;

import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.PhysicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

public class DiskSpaceVerifier extends Verifier {

	private static Log log = LoggingManager.getStaticLogger(DiskSpaceVerifier.class);

	private final String StatusInProgressKey = "UvraDiskSpaceMessageKeyInProgress";
	private final String StatusSuccessKey = "UvraDiskSpaceMessageKeySuccess";
	/**
	 * Its message takes four parameters: volume names, required sizes, datastore names and free
	 * sizes, each joined across datastores with "& ".
	 */
	private final String StatusWarningKey = "UvraDiskSpaceMessageKeyWarningWithParms";
	/**
	 * Its message takes two parameters: the volume name and its used size in MB.
	 */
	private final String StatusWarningReplicaDiskSmallerThanUsedSpaceKey = "LvraWarningReplicaDiskSmallerThanUsedSpace";
	private final String StatusFailureKey = "UvraDiskSpaceMessageKeyWarning";
	private final int ProgressComplete = 100;

	private ReplicaConfiguration replicaConfiguration;
	private DiskConfigurationProvider diskConfigurationProvider;
	private VimServiceProvider vimServiceProvider;

	public DiskSpaceVerifier(
			VerificationActivity ownerActivity,
			ReplicaConfiguration replicaConfiguration,
			DiskConfigurationProvider diskConfigurationProvider,
			VimServiceProvider vimServiceProvider) {
		super(ownerActivity);
		this.replicaConfiguration = replicaConfiguration;
		this.diskConfigurationProvider = diskConfigurationProvider;
		this.vimServiceProvider = vimServiceProvider;
	}

	@Override
	public VerificationStep computeInitialUpdate() {
		VerificationStep vstep = new VerificationStep();
		vstep.setCanFix(false);
		vstep.setId("UvraDiskSpaceVerifier");
		vstep.setTitleKey("UvraDiskSpaceTitleKey");
		vstep.setIndex(getStepNumber());
		vstep.setMessageFormatParameters(null);
		vstep.setMessageKey(StatusInProgressKey);
		vstep.setProgress(0);
		vstep.setStatus(VerificationStatus.IN_PROGRESS);

		return vstep;
	}

	@Override
	public void onRun(VerificationStep vstep) throws InterruptedException,
			JAXBException {
    List<VolumeOptions> volumes = diskConfigurationProvider.getVolumeOptions();
    List<VolumeGroup> volumeGroupList = Lists.<VolumeGroup>newArrayList();
    LvmOptions lvmOptions = diskConfigurationProvider.getLvmOptions();
    
    // Volume groups are fetched only when LVM options exist; otherwise the empty list turns every
    // LVM loop below into a no-op.
    if (lvmOptions != null) {
      volumeGroupList = diskConfigurationProvider.getVolumeGroups( DiskOrigin.CreateOrPreExisting );
    }

    HashMap<String, Long> datastoreSpaceNeeded = getDataStoreSpaceNeededForVolume(volumes, volumeGroupList);

    // Progress is split into volumes + 1 equal integer steps, one spent now and one added per
    // datastore checked; e.g. 3 volumes give 100 / 4 = 25, so progress shows 25 and then rises by
    // 25 per datastore. The number of datastores can differ from the volume count, and
    // ProgressComplete sets 100 at the end.
    int progressIncrement = 100 / (volumes.size() + 1);
    int totalProgress     = progressIncrement;
    vstep.setProgress(totalProgress);
    getOwnerActivity().updateVerificationStep(vstep);
    VimService vimService = null;
    try {
      vimService = vimServiceProvider.newVimService();
      // These builders gather one entry per short datastore across loop iterations, so the
      // parameters on the step describe every shortfall seen so far.
      StringBuilder volumeNames   = new StringBuilder();
      StringBuilder requiredSpaces = new StringBuilder();
      StringBuilder datastoreNames = new StringBuilder();
      StringBuilder freeSpaces = new StringBuilder();
      // HashMap iteration order is not fixed, so the order of datastores in the logs and in the
      // joined message parameters can vary between runs.
      for (String path : datastoreSpaceNeeded.keySet()) {
        long requiredSpace = datastoreSpaceNeeded.get(path);
        try {
          IVimDatastore dataStore = vimServiceProvider.getStorageLocation(vimService, path);
          if (dataStore.getFreeSpace() < requiredSpace) {
            /*
             * Not enough space on the replica's own datastore (swap file) is
             * an error; on any other datastore it is only a warning.
             */
            if (replicaConfiguration.getPath().equals(path)) {
              log.error("There is no enough space for swapfile in replica machine on datastore " + dataStore.getFormattedVolumeName()
                  + ". Required: " + StorageUnit.getSizeInMB(requiredSpace) + "MB, Available: "
                  + StorageUnit.getSizeInMB(dataStore.getFreeSpace()) + "MB.");
              vstep.setStatus(VerificationStatus.ERROR);
              vstep.setMessageKey(StatusFailureKey);
              // Stopping here keeps status ERROR, which also skips the used-space pass further
              // down, and leaves the remaining datastores unchecked.
              break;
            }
            log.error("Disk space is not enough on datastore " + dataStore.getFormattedVolumeName()
                + ". Required: " + StorageUnit.getSizeInMB(requiredSpace) + "MB, Available: "
                + StorageUnit.getSizeInMB(dataStore.getFreeSpace()) + "MB.");
            vstep.setStatus(VerificationStatus.WARNING);
            vstep.setMessageKey(StatusWarningKey);

            // The first shortfall starts each list and later ones follow "& "; e.g. two short
            // datastores can give volume names like "C, D& E", where "C, D" share the first
            // datastore.
            if(volumeNames.length() == 0) {
              volumeNames.append(getVolumeName(volumes, volumeGroupList, path));
              requiredSpaces.append(StorageUnit.getSizeInMB(requiredSpace) + "MB");
              datastoreNames.append(dataStore.getName());
              freeSpaces.append(StorageUnit.getSizeInMB(dataStore.getFreeSpace()) + "MB");
            }
            else {
              volumeNames.append("& ").append(getVolumeName(volumes, volumeGroupList, path));
              requiredSpaces.append("& ").append(StorageUnit.getSizeInMB(requiredSpace) + "MB");
              datastoreNames.append("& ").append(dataStore.getName());
              freeSpaces.append("& ").append(StorageUnit.getSizeInMB(dataStore.getFreeSpace()) + "MB");
            }
            // The parameter array is rebuilt after each shortfall and replaces the previous one,
            // carrying the text gathered so far.
            ArrayOfstring messageFormatParameters = new ArrayOfstring();
            messageFormatParameters.getString().add(volumeNames.toString());
            messageFormatParameters.getString().add(requiredSpaces.toString());
            messageFormatParameters.getString().add(datastoreNames.toString());
            messageFormatParameters.getString().add(freeSpaces.toString());
            vstep.setMessageFormatParameters(messageFormatParameters);
          } else {
            log.info("Disk space is enough on datastore " + dataStore.getFormattedVolumeName()
                + ". Required: " + StorageUnit.getSizeInMB(requiredSpace) + "MB, Available: "
                + StorageUnit.getSizeInMB(dataStore.getFreeSpace()) + "MB.");
          }
        }
        catch(Exception e) {
          // A failure to look up one datastore stops the loop with a WARNING, and any datastores
          // not yet checked are skipped.
          log.error("Error retrieving datastore in disk space job verify.", e);
          vstep.setStatus(VerificationStatus.WARNING);
          vstep.setMessageKey("Error retrieving datastore in disk space job verify.");
          break;
        }
        totalProgress += progressIncrement;
        vstep.setProgress(totalProgress);
        getOwnerActivity().updateVerificationStep(vstep);
      }
    } finally {
      // Released whether the loop completes, breaks or throws.
      vimServiceProvider.releaseVimService(vimService);
    }

    // Create a combined list of VolumeOptions (normal volumes and logical volumes)
		List<VolumeOptions> volumeOptionsIncludingLogicals = Lists.newArrayList();
		// Logical volumes are VolumeOptions too, so the used-size check below treats them like
		// plain volumes.
		volumeOptionsIncludingLogicals.addAll(volumes);
		for (VolumeGroup volumeGroup : volumeGroupList) {
			if (volumeGroup.getLogicalVolume() != null) {
				List<LogicalVolume> logicalVolumeList = volumeGroup
						.getLogicalVolume().getLogicalVolume();
				if (logicalVolumeList != null) {
					for (LogicalVolume logicalVolume : logicalVolumeList) {
						volumeOptionsIncludingLogicals.add(logicalVolume);
					}
				}
			}
		}

		/*
		 * As an extra step we also check for a replica disk size that is
		 * smaller than the space already used on the volume, which triggers
		 * a warning.
		 */
		if (vstep.getStatus() != VerificationStatus.ERROR) {
			// Reached only when no swap-space ERROR was set; an ERROR keeps its status and message
			// key.
			for (VolumeOptions volume : volumeOptionsIncludingLogicals) {
				// Used space is the volume's total minus its free space; e.g. a total of 100 GB
				// with 30 GB free gives 70 GB used, so a desired size of 60 GB triggers the
				// warning.
				long usedSize = (volume.getTotalSize() - volume
						.getAvailableFreeSpace());
				long desiredSize = volume.getDesiredSize();

				// Have we UNDER-specified the desired size?
				if (usedSize > desiredSize) {
					log.warn("Volume " + volume.getName() + " uses "
							+ StorageUnit.getSizeInMB(usedSize)
							+ "MB of disk space, but the specified replica disk size is only "
							+ StorageUnit.getSizeInMB(desiredSize) + "MB.");
					vstep.setStatus(VerificationStatus.WARNING);
					vstep.setMessageKey(StatusWarningReplicaDiskSmallerThanUsedSpaceKey);
					ArrayOfstring messageFormatParameters = new ArrayOfstring();
					messageFormatParameters.getString().add(volume.getName());
					messageFormatParameters.getString().add(
							StorageUnit.getSizeInMB(usedSize) + "MB");
					vstep.setMessageFormatParameters(messageFormatParameters);
					// Only the first under-sized volume is reported; this warning replaces any
					// earlier space warning's message key and parameters.
					break;
				}
			}
		}

		// Only a step that no branch changed becomes SUCCESS; a WARNING or ERROR set above is
		// kept.
		if (vstep.getStatus() == VerificationStatus.IN_PROGRESS) {
			vstep.setStatus(VerificationStatus.SUCCESS);
			vstep.setMessageKey(StatusSuccessKey);
		}

		vstep.setProgress(ProgressComplete);
		getOwnerActivity().updateVerificationStep(vstep);
	}

	/**
	 * Builds the byte total each datastore path must hold. The swap entry is added first under the
	 * replica's path, so volumes on that same path add onto it; e.g. swap need S plus a 10 GB
	 * volume there yields S + 10 GB, while a volume on another path starts its own entry at its
	 * desired size.
	 */
	protected HashMap<String, Long> getDataStoreSpaceNeededForVolume(
      List<VolumeOptions> volumes, List<VolumeGroup> volumeGroupList) {
    HashMap<String, Long> datastoreSpaceNeeded = new HashMap<String, Long>();

    // Required space for swapfile
    long vmSpace = replicaConfiguration.getReplicaMemoryInMB() * StorageUnit.MB.getBytes()
                                + 4L * StorageUnit.KB.getBytes();
    datastoreSpaceNeeded.put(replicaConfiguration.getPath(), vmSpace);

    // All plain volumes are counted whatever their origin; only physical volumes are filtered for
    // preexisting disks below.
    for (VolumeOptions volume : volumes) {
      String path    = volume.getVirtualDiskPath();
      long currVal   = 0;
      // Check if we already have some Space needed for the datastore
      if (datastoreSpaceNeeded.containsKey(path)) {
        currVal = datastoreSpaceNeeded.get(path);
      }
      datastoreSpaceNeeded.put(path, currVal + volume.getDesiredSize());
    }

    for (VolumeGroup volumeGroup : volumeGroupList) {
      List<PhysicalVolume> physicalVolumeList = volumeGroup.getPhysicalVolume().getPhysicalVolume();

      for (PhysicalVolume volume : physicalVolumeList) {
        if (volume.getPreexistingDiskPath() != null) {
          // PreExisting physical volume not used to create a vmdk
          continue;
        }
        String path    = volume.getVirtualDiskPath();
        long currVal  = 0;
        // Check if we already have some Space needed for the datastore
        if (datastoreSpaceNeeded.containsKey(path)) {
          currVal = datastoreSpaceNeeded.get(path);
        }
        datastoreSpaceNeeded.put(path, currVal + volume.getDesiredSize());
      }
    }

    return datastoreSpaceNeeded;
  }

	/**
	 * Joins with ", " the names of plain volumes, then logical volumes, whose virtual disk path
	 * equals the given datastore path; the result is empty if none match.
	 */
	private String getVolumeName(List<VolumeOptions> volumes,
			List<VolumeGroup> volumeGroupList, String path) {
		StringBuilder volumeName = new StringBuilder();
		for (VolumeOptions volume : volumes) {
			if (volume.getVirtualDiskPath().equals(path)) {
				if (volumeName.length() == 0)
					volumeName.append(volume.getName());
				else
					volumeName.append(", ").append(volume.getName());
			}
		}
		for (VolumeGroup volumeGroup : volumeGroupList) {
			if (volumeGroup.getLogicalVolume() != null) {
				List<LogicalVolume> logicalVolumeList = volumeGroup
						.getLogicalVolume().getLogicalVolume();
				if (logicalVolumeList != null) {
					for (LogicalVolume logicalVolume : logicalVolumeList) {
						if (logicalVolume.getVirtualDiskPath().equals(path)) {
							if (volumeName.length() == 0)
								volumeName.append(logicalVolume.getName());
							else
								volumeName.append(", ").append(
										logicalVolume.getName());
						}
					}
				}
			}
		}
		return volumeName.toString();
	}

}
