/*
 * Detects .vmdk name clashes before replica disks are created. For each volume that will get a new
 * disk, it works out the target .vmdk path and checks whether that path already exists in the
 * replica's folder on the target datastore. onRun first groups the computed paths by datastore. It
 * then opens one VimService, lists the *.vmdk files of each datastore, compares the two and
 * releases the service in a finally block. The first datastore with a clash makes the result
 * ERROR, no clash gives SUCCESS and any exception gives WARNING; progress goes 25, 50, per
 * datastore, and is set to 100 at the end in every case.
 */
package com.selretec.uvra.job.verifier;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.uvra.job.VolumeOptionsHelper;
import com.selretec.vimwrapper.IVimDatastore;
import com.selretec.vimwrapper.VimService;

import contract.jobs.doubletake.VerificationStep;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

import vim25.FileInfo;

public class DiskNameVerifier extends Verifier {
	private static Log log = LoggingManager
			.getStaticLogger(DiskNameVerifier.class);

	private DiskConfigurationProvider diskConfigurationProvider;
	private ReplicaConfiguration replicaConfiguration;
	private VimServiceProvider vimServiceProvider;

	public DiskNameVerifier(VerificationActivity ownerActivity,
			DiskConfigurationProvider diskConfigurationProvider,
			ReplicaConfiguration replicaConfiguration,
			VimServiceProvider vimServiceProvider) {
		super(ownerActivity);
		this.diskConfigurationProvider = diskConfigurationProvider;
		this.replicaConfiguration = replicaConfiguration;
		this.vimServiceProvider = vimServiceProvider;
	}

	@Override
	public VerificationStep computeInitialUpdate() {
		VerificationStep vstep = new VerificationStep();
		vstep.setCanFix(false);
		vstep.setId("UvraDiskNameVerifier");
		vstep.setIndex(getStepNumber());
		vstep.setMessageFormatParameters(null);
		vstep.setMessageKey("UvraDiskNameMessageKeyInProgress");
		vstep.setProgress(0);
		vstep.setStatus(VerificationStatus.IN_PROGRESS);
		vstep.setTitleKey("UvraDiskNameTitleKey");

		return vstep;
	}

	@Override
	protected void onRun(VerificationStep vstep) throws Exception {

		// Progress is published before the volume options are read, so the owner sees 25 even if
		// the grouping below throws.
		vstep.setProgress(25);
		getOwnerActivity().updateVerificationStep(vstep);

		boolean overallSuccess = true;
		try {
			// Get the list of Volume Options
			List<VolumeOptions> volumes = diskConfigurationProvider.getVolumeOptions();
			// Keys are each volume's virtual disk path, values the set of .vmdk paths planned
			// there; linked collections keep the volume order for the scan and the log messages.
			Map<String, Set<String>> dataStoreToVolumeMap = Maps
					.newLinkedHashMap();

			for (VolumeOptions vo : volumes) {
				// Volumes that reuse an existing disk create no new .vmdk, so they cannot clash
				// and are left out.
				if (VolumeOptionsHelper.isPreexisting(vo)) {
					continue;
				}
				String ds = vo.getVirtualDiskPath();
				String vmdkPathname = replicaConfiguration.computeVmdkPath(vo);
				// Volumes with no datastore path never enter the map and are never checked.
				if (ds != null) {
					if (!dataStoreToVolumeMap.containsKey(ds)) {
						Set<String> vos = Sets.newLinkedHashSet();
						vos.add(vmdkPathname);
						dataStoreToVolumeMap.put(ds, vos);
					} else {
						Set<String> vos = dataStoreToVolumeMap.get(ds);
						vos.add(vmdkPathname);
					}
				}
			}
      vstep.setProgress(50);
      getOwnerActivity().updateVerificationStep(vstep);

			// Turns each listed file into its path so it can be matched by string equality against
			// the computed .vmdk paths.
			Function<FileInfo, String> getPath = new Function<FileInfo, String>() {
				@Override
				public String apply(FileInfo input) {
					return input.getPath();
				}
			};

			Set<String> dataStores = dataStoreToVolumeMap.keySet();
			// The remaining points up to 100 are split evenly between datastores by integer
			// division; e.g. 3 datastores give (100 - 50) / 3 = 16, so progress goes 66, 82, 98
			// and the final block sets 100. With no datastores the increment stays 0 and the loop
			// does nothing.
			int progressIncrementPerDataStore = 0;
			int currentProgress = vstep.getProgress();
			int numDataStores = dataStores.size();
			int dataStoreNum = 0;
			if( numDataStores > 0 ) {
  			progressIncrementPerDataStore = (100 - currentProgress) / numDataStores;
			}

			VimService vimService = null;
			try {
				vimService = vimServiceProvider.newVimService();
				for (String ds : dataStores) {
          dataStoreNum += 1;

					Set<String> givenVolumesOnDataStore = dataStoreToVolumeMap.get(ds);
					// Get list of files in the target location. (ds)
					IVimDatastore datastore = vimServiceProvider.getStorageLocation(vimService, ds);
					log.info("Checking for .vmdk file name conflicts on "
							+ datastore.getFormattedVolumeName());
					// Only the replica's own folder is searched, non-recursively, so files of the
					// same name elsewhere on the datastore do not count as clashes.
					String pattern = "/" + replicaConfiguration.getReplicaDisplayName() + "/*.vmdk";
					List<FileInfo> dataStoreFiles = datastore.getFiles(pattern,
							IVimDatastore.SearchDepth.NONRECURSIVE);
					
					// A null listing leaves nothing to compare: the datastore is skipped and no
					// progress update is published for it.
					if( dataStoreFiles != null ) {
  					/*
  					 * Now search for foundFiles among dataStoreFiles
  					 */
  					ImmutableList<String> dataStoreFilesList = FluentIterable.from(dataStoreFiles)
  																											.transform(getPath).toList();
  					Predicate<String> inDataStore = Predicates.in(dataStoreFilesList);
  					// Collections2.filter gives a view of the planned paths that also appear in
  					// the listing; a non-empty view means at least one planned disk already exists
  					// there.
  					Collection<String> foundFilesList = Collections2.filter(givenVolumesOnDataStore, inDataStore);
  	
  					if (!foundFilesList.isEmpty()) {
  						overallSuccess = false;
  						/*
  						 * Report and stop at the first data store with a
  						 * collision.
  						 */
  						for (String fileName : foundFilesList) {
  							log.warn("A .vmdk file name conflict was detected: "
  									+ replicaConfiguration.getReplicaDisplayName() + "/"
  									+ fileName + " already exists on "
  									+ datastore.getFormattedVolumeName());
  						}
  						// overallSuccess is already false at this point, so the result below
  						// becomes ERROR whatever the unscanned datastores hold.
  						break;
  					}
  
  					int progress = currentProgress;
  					// Progress comes from the datastore's position rather than being added up, so
  					// a skipped datastore does not shift the values of later ones.
  					progress += progressIncrementPerDataStore * dataStoreNum;
  					vstep.setProgress(progress);
  					getOwnerActivity().updateVerificationStep(vstep);
					}
				}
			} finally {
				// Runs whether the loop ends normally, by the break above or by an exception.
				vimServiceProvider.releaseVimService(vimService);
			}
			
			if (overallSuccess) {
				vstep.setStatus(VerificationStatus.SUCCESS);
				vstep.setMessageKey("UvraDiskNameMessageKeyNoDiskNameConflicts");
				log.info("No .vmdk file name conflicts were detected.");
			} else {
				vstep.setStatus(VerificationStatus.ERROR);
				vstep.setMessageKey("UvraDiskNameMessageKeyOneOrMoreDiskNameConflicts");
			}
		} catch (Exception e) {
			// Any failure, including from the VIM service or the datastore lookup, sets WARNING
			// rather than ERROR.
			log.warn("Unexpected error while checking for disk name conflicts.", e);
			vstep.setStatus(VerificationStatus.WARNING);
			vstep.setMessageKey("UvraDiskNameMessageKeyUnexpectedError");
		} finally {
			// This finally block makes sure the owner always receives a completed step, whichever
			// branch set the status.
			vstep.setProgress(100);
			getOwnerActivity().updateVerificationStep(vstep);
		}
	}
}
