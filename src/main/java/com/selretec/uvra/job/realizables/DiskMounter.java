/*
 * Mounts the job's replica disks under a mount root and unmounts them again. build first calls
 * check; if some non-swap volume is not mounted, it finds the block devices of the partition disks
 * through the atomic disk operations service, merges them with the LVM logical volumes, and sorts
 * them so shorter volume names come first. It then waits for each device to be readable and mounts
 * it with the filesystem type of the source volume that has the same name. destroy unmounts in the
 * reverse order, deletes the mount root, and only logs failures. The low-level state entry for
 * each phase is added through the provider before the work starts.
 */
package com.selretec.uvra.job.realizables;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selretec.common.utils.MountHelper;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.retry.Retry;
import com.selretec.utils.retry.RetryFactory;
import com.selretec.uvra.job.CheckAttachedDisksBuilder;
import com.selretec.uvra.job.CheckAttachedDisksCommandType;
import com.selretec.uvra.job.DiskOrigin;
import com.selretec.uvra.job.JobDisks;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.job.atomicoperations.AtomicDiskOperationsService;
import com.selretec.uvra.job.atomicoperations.IAtomicDiskOperations;
import com.selretec.uvra.job.atomicoperations.RunWithResource;
import com.selretec.vimwrapper.VimDiskInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.Volume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class DiskMounter implements CheckableRealizable {
    private LvraDiskBuilder jobDiskBuilder;
    private DiskConfigurationProvider diskConfigurationProvider;
    private Log jobLog;
    /**
     * 30 * 1000 = 30000 ms, passed to waitForDeviceReady for each device to mount.
     */
    private long deviceWaitTimeoutMillis = 30 * 1000;
    private MountHelper mountHelper;
    AtomicDiskOperationsService atomicDiskOperationsService;
    /**
     * Joined directly to each volume name with no separator added, so a root "/mnt/job" and volume
     * "/boot" give "/mnt/job/boot"; delete also removes this directory itself.
     */
    private String jobMountRoot;
    private RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;
    private CheckAttachedDisksBuilder checkAttachBuilder;
    public DiskMounter(LvraDiskBuilder jobDiskBuilder,
            Log log,
            DiskConfigurationProvider diskConfigurationProvider,
            String jobMountRoot,
            MountHelper mountHelper,
            RealizableLevelExtendedLowLevelStateProvider lowlevelProvider,
            AtomicDiskOperationsService atomicDiskOperationsService,
            CheckAttachedDisksBuilder checkAttachBuilder) {
        this.jobDiskBuilder = jobDiskBuilder;
        this.jobLog = log;
        this.diskConfigurationProvider = diskConfigurationProvider;
        this.jobMountRoot = jobMountRoot;
        this.mountHelper = mountHelper;
        this.lowlevelProvider = lowlevelProvider;
        this.atomicDiskOperationsService = atomicDiskOperationsService;
        this.checkAttachBuilder = checkAttachBuilder;
        
    }

    @Override
    public void build() throws Exception {
        // The entry is added before the try so that the ERROR update in the catch refers to an
        // entry that already exists.
        lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateReplicaDiskMountBuild.toString());
        try {
            performMounting();
        } catch (Exception e) {
            lowlevelProvider.updateExtendedLowLevelStateHealth(LowLevelStateMessageId.LowLevelStateReplicaDiskMountBuild.toString(), Health.ERROR);
            // The original exception is rethrown after the health is set, so callers still see the
            // failure.
            throw e;    
        }
    }

    private void performMounting() throws Exception {
        // check runs block device discovery itself, and the list call below runs it again, so
        // discovery happens twice when mounting is needed.
        if (!check()) {
            List<VimDiskInfo> listOfDisksToMount = getListOfDisksToMount(CheckAttachedDisksCommandType.RetryUntilAllDisksAreAttachedToApplianceAndReadable);
            if (listOfDisksToMount.isEmpty()) {
                jobLog.info("No disks need to be mounted.");
            } else {
                // These calls go to this class's own overrides, whose bodies are empty; the
                // provider-backed entry comes from build.
                addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateReplicaDiskMountBuild.toString());
                create(listOfDisksToMount);
                updateLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateReplicaDiskMountBuild.toString());
            }
        }
    }
    @Override
    public void destroy() throws Exception {
        lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateReplicaDiskMountDestroy.toString());
        try {
            // Any failure in delete is logged and swallowed, so destroy never fails and the state
            // removal below always runs.
            delete();
        }
        catch(Exception e) {
            jobLog.warn("Unable to destroy exposed SCSI disks: ", e);
        }
        lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateReplicaDiskMountDestroy.toString());
    }

    @Override
    public boolean check() throws Exception {
        try {
	        jobLog.info("Checking if the disks are mounted");

	        // Uses the command that keeps retrying until every disk is attached and readable, so
	        // check can block while disks appear.
	        List<VimDiskInfo> listOfDisksToMount = getListOfDisksToMount(CheckAttachedDisksCommandType.RetryUntilAllDisksAreAttachedToApplianceAndReadable);
	        if( listOfDisksToMount.isEmpty()){
	            jobLog.info("No disk mounts need to be checked.");
	        } else {
	            for( VimDiskInfo disk : listOfDisksToMount){
	                String partialMountPoint = disk.getVolumeName();
	                // Volumes with no name, an empty name or a name containing "swap" have no
	                // mount point and are ignored; a list made only of such volumes counts as
	                // fully mounted.
	                if( partialMountPoint == null ||
	                    partialMountPoint.length() == 0 ||
	                    partialMountPoint.contains("swap") ) {
	                    continue;
	                }
	                
	        		String fullMountPoint = jobMountRoot + partialMountPoint;
	                if( !mountHelper.isMounted(fullMountPoint)){
	                    jobLog.info("Disk : " + fullMountPoint + " not mounted. Will be mounting in order to start Replication");
	                    // Stops at the first unmounted volume without checking the rest.
	                    return false;
	                }
	            }
	        }
        }
        catch(Exception e){
            throw e;
        }
        jobLog.info("All Disks are mounted. Skipping mounting");
        return true;
    }

	/**
	 * Get a list of the disks that should be mounted.
	 */
	private List<VimDiskInfo> getListOfDisksToMount(CheckAttachedDisksCommandType checkDiskAttachmentCommandType)
			throws Exception {

		final JobDisks jobDisks = this.jobDiskBuilder.getJobDisks();
		// Only partitions whose origin is CreateOrPreExisting take part; these are the only disks
		// passed to block device discovery.
		final List<VimDiskInfo> attachedPartitionDisks = jobDisks.getPartitions(DiskOrigin.CreateOrPreExisting);

		// Discover the block devices of the partition disks before they are used
		if (attachedPartitionDisks.isEmpty() == false) {
			// The discovery runs inside a RunWithResource so the service controls access to the
			// disk operations. Checked exceptions cannot leave runWithResource, so
			// Throwables.propagate rethrows them unchecked and the failure still reaches the
			// caller.
			RunWithResource<IAtomicDiskOperations> workWithDisks = new RunWithResource<IAtomicDiskOperations>() {
				@Override
				public void runWithResource(IAtomicDiskOperations atomicDiskOperations) {
					try {
						atomicDiskOperations.discoverBlockDevices(checkDiskAttachmentCommandType, attachedPartitionDisks,
								jobLog, checkAttachBuilder);
					} catch (Exception e) {
						throw Throwables.propagate(e);
					}
				}
			};
			this.atomicDiskOperationsService.doAtomicallywithAtomicDiskOperations(workWithDisks);
		}
		
        final List<VimDiskInfo> logicalVolumes = jobDisks.getLvmLogicals(DiskOrigin.CreateOrPreExisting);
        // Partitions come before logical volumes, and the result is a new list, so sorting it
        // later leaves the JobDisks lists unchanged.
        final List<VimDiskInfo> listOfDisksToMount = Lists.newArrayList(Iterables.concat(attachedPartitionDisks, logicalVolumes));

        return listOfDisksToMount;
	}

    /**
     * Keys by volume name. Logical volumes are added after partitions, so a logical volume sharing
     * a name with a partition replaces it in the map.
     */
    private Map<String, Volume> getSourceVolumeMap() {
    	List<Volume> volumeList = getSourceVolumesList();
        Map<String, Volume> sourceVolumeMap = Maps.newHashMap();
        for( Volume volume : volumeList){
            sourceVolumeMap.put(volume.getName(), volume);
        }
        return sourceVolumeMap;
    }

    /**
     * Mounts strictly in the sorted order, so a mount point whose path is a prefix of another's is
     * mounted first. The first failure stops the loop and leaves earlier mounts in place.
     */
    private void create(List<VimDiskInfo> listOfDisksToMount) throws Exception {
        listOfDisksToMount = sortVimDiskInfoCreates(listOfDisksToMount);
        Map<String, Volume> sourceVolumeMap = getSourceVolumeMap();
        for( VimDiskInfo vimDiskInfoCreate : listOfDisksToMount ){
            // Each volume to mount must have a configured source volume of the same name;
            // otherwise sourceVolume is null and the getDriveFormat call fails.
            Volume sourceVolume = sourceVolumeMap.get(vimDiskInfoCreate.getVolumeName());
            String fstype = sourceVolume.getDriveFormat();
            String partitionDevice = null;
            if( vimDiskInfoCreate.getBlockDeviceType().equals(VimDiskInfo.BlockDeviceType.PARTITION)){
                // A partition disk's device gets "1" appended to name its first partition, for
                // example "/dev/sdb" becomes "/dev/sdb1".
                partitionDevice = vimDiskInfoCreate.getBlockDevice() + 1;
            } else { // Don't need to append anything to the end of the device file name
                partitionDevice = vimDiskInfoCreate.getBlockDevice();                
            }

            // Swap is detected by the source filesystem type here, not by the volume name as in
            // check and delete, and it gets no directory or mount.
            if( fstype.equals("swap") ) {
                continue;
            }

            String fullMountPoint = jobMountRoot + vimDiskInfoCreate.getVolumeName();
            try {
                File file = new File(fullMountPoint);
                if (!file.exists()) {
                    // mkdirs also creates missing parents. A false result after the exists check
                    // means the directory could not be made, and it is turned into an exception.
                    if (!file.mkdirs()) {
                        throw new Exception("mkdirs failed");
                    }
                }
            }
            catch(Exception e){
                jobLog.warn("Failed to create mount directory " + fullMountPoint, e);
                // Wrapped unchecked so the failure stops create and reaches build, which marks the
                // state as ERROR.
                throw new RuntimeException(e);
            }
    
            // Mounting a device that cannot yet be read would fail, so the device is polled until
            // one byte can be read.
            if( !waitForDeviceReady(partitionDevice, deviceWaitTimeoutMillis)){
                String message = "Timeout waiting for device " + partitionDevice;
                jobLog.warn( message );
                throw new RuntimeException(message);
            }

            try {
                jobLog.info("Mounting : " + partitionDevice + " at location : " + fullMountPoint);
                mountHelper.mount(partitionDevice, fstype, fullMountPoint);
            }
            catch(Exception e){
                jobLog.warn("Failed to mount file system.", e);
                throw new RuntimeException(e);
            }
        }
    }
    public void delete() throws Exception {
    	// This uses the command that reports which disks are attached now instead of waiting for
    	// all of them, so teardown does not block on disks that are gone.
    	List<VimDiskInfo> listOfDisksToMount = getListOfDisksToMount(CheckAttachedDisksCommandType.DetermineWhichDisksAreCurrentlyAttached);
        if( listOfDisksToMount.isEmpty()){
            jobLog.info("No disks need to be unmounted.");
            return;
        }

        // Longest volume names first, so nested mount points are unmounted before the directories
        // that hold them.
        List<VimDiskInfo> listOfDisksToUnmount = sortVimDiskInfoCreatesInReverse(listOfDisksToMount);
        // Failures are counted instead of thrown at once, so every remaining disk still gets an
        // unmount attempt.
        int errorCount = 0;

        for( VimDiskInfo vimDiskInfoCreate : listOfDisksToUnmount ){
            String partialMountPoint = vimDiskInfoCreate.getVolumeName();
            if( partialMountPoint == null ||
                partialMountPoint.length() == 0 ||
                partialMountPoint.contains("swap") ) {
                continue;
            }
            
            String fullMountPoint = jobMountRoot + partialMountPoint;
            // With no block device there is nothing mounted from this disk, so it is skipped
            // without counting an error.
            if(vimDiskInfoCreate.getBlockDevice() == null){
                jobLog.info("Disk not attached for volume, so unmount not necessary: " + fullMountPoint);
                continue;
            }                                   
            
            jobLog.info("Unmounting the device : " + fullMountPoint);
            try {
                // blockDevice is not needed. So devices will be unmounted irrespective of their existence.
                mountHelper.unmount(fullMountPoint, MountHelper.UnmountErrorPolicy.LOG_WARNING_IF_NOT_FOUND);
            }
            catch(Exception e){
                ++errorCount;
                jobLog.warn("Failed to unmount file system (exception #" + errorCount + ").", e);
            }
        }
        
        final File file = new File(jobMountRoot);
        if(file.exists()){
            // File.delete removes a directory only when it is empty. Leftover mount directories
            // make it return false, and that counts as one error.
            boolean isRootDirectoryDeleted = file.delete();
            if(isRootDirectoryDeleted == false){
                ++errorCount;
                jobLog.warn("Failed to delete the job directory : " + jobMountRoot);
            }
        }
        
        if( errorCount > 0 ){
        	// This calls this class's own empty override, so only the exception below reports the
        	// failure; destroy then catches and logs it.
        	this.updateLowLevelStateForRealizableInError(LowLevelStateMessageId.LowLevelStateReplicaDiskMountDestroy.toString());
            throw new RuntimeException("Exceptions (" + errorCount + ") occured while unmounting disks.  See job log.");
        }
    }

    /**
     * Sorts the given list in place and returns it: shorter volume names first, ties broken
     * alphabetically. For example "/home", "/", "/boot", "/var" becomes "/", "/var", "/boot",
     * "/home". Every volume name must be non-null or the comparator throws.
     */
    private List<VimDiskInfo> sortVimDiskInfoCreates(List<VimDiskInfo> listOfDisksToMount) {
        Collections.sort(listOfDisksToMount, new Comparator<VimDiskInfo>() {
            public int compare(VimDiskInfo rule1, VimDiskInfo rule2) {
                if (rule1.getVolumeName().length() > rule2.getVolumeName().length())
                    return 1;
                else if (rule1.getVolumeName().length() < rule2.getVolumeName().length())
                    return -1;
                else
                    return rule1.getVolumeName().compareTo(rule2.getVolumeName());
            }
        });
        return listOfDisksToMount;
    }
    /**
     * Sorts in place by descending name length. Ties still sort alphabetically ascending, so
     * "/home", "/", "/boot", "/var" becomes "/boot", "/home", "/var", "/".
     */
    private List<VimDiskInfo> sortVimDiskInfoCreatesInReverse(
            List<VimDiskInfo> listOfDisks) {
        
        Collections.sort(listOfDisks, new Comparator<VimDiskInfo>() {
            public int compare(VimDiskInfo rule1, VimDiskInfo rule2) {
                if (rule1.getVolumeName().length() < rule2.getVolumeName().length())
                    return 1;
                else if (rule1.getVolumeName().length() > rule2.getVolumeName().length())
                    return -1;
                else
                    return rule1.getVolumeName().compareTo(rule2.getVolumeName());
            }
        });
        return listOfDisks;
    }

    /**
     * Gives true only once the device file can be opened and a byte read from it.
     */
    private boolean waitForDeviceReady(String device, long timeout)
    {
        File deviceFile = new File( device );
        jobLog.info("Checking for device if they are ready to be readable");
        return checkFileExistsAndReadble( deviceFile, timeout);
    }
    
    private List<Volume> getSourceVolumesList(){
        List<Volume> volumeList = Lists.newArrayList();
        // Partition volumes are added first and logical volumes after them, which decides which
        // one wins a name clash in getSourceVolumeMap.
        for( Volume partitionVolume : diskConfigurationProvider.getPartitionVolumes())
            volumeList.add(partitionVolume);
        
        for( LogicalVolume logicalVolume : diskConfigurationProvider.getLogicalVolumes())
            ((List) volumeList).add(logicalVolume);
        
        return volumeList;
    }

    private boolean checkFileExistsAndReadble(File deviceFile, long timeout){

        // The local class keeps the outcome of the last attempt in a field, because the value call
        // returns is always true and says nothing about readiness.
        class checkDevices implements Callable<Object>{
            
            private File deviceFile;
            private boolean isReadyForReading = false;
            
            public checkDevices(File deviceFile){
                this.deviceFile = deviceFile;
            }
            @Override
            public Object call() throws Exception {
                FileInputStream inStream = null;
                try {
                   inStream = new FileInputStream( deviceFile );
                   // Reading one byte shows the device node exists and is readable; an IOException
                   // means it is not ready yet.
                   inStream.read();
                   isReadyForReading = true;
                }
                catch(IOException e ){                   
                    // ignore since the devices are not ready and we'll retry
                }
                finally {
                    if( inStream != null ) {
                        // An IOException thrown by close is not caught above; it leaves call and
                        // makes the retrier fail.
                        inStream.close();
                    }
                }
                
                if( !isReadyForReading ){
                    // Hands control back to the Retry so the open and read are attempted again,
                    // within the limit built below.
                    Retry.restart();
                }
                
                return true;
            }
            public boolean getStatusOfDevice(){
                return isReadyForReading;
            }
            
        }
        
        checkDevices fileDeviceChecker = new checkDevices(deviceFile);
        
        // The number and spacing of attempts come from the SOFT2MIN limit of RetryFactory.
        Retry retrier = RetryFactory.build(RetryFactory.Limit.SOFT2MIN);
        
        try {
            retrier.run(fileDeviceChecker);
        } catch (Exception e) {
            // Any exception from run, including the retrier giving up, counts as the device not
            // being ready.
            return false;
        }

        // True only if the last attempt read a byte.
        if( fileDeviceChecker.getStatusOfDevice() ){
            return true;
        }
        else {
            return false;
        }
    }


    @Override
    public List<Verifier> getVerifiers(VerificationActivity activity) {
        // Returns null rather than an empty list, so callers must handle a missing verifier list.
        return null;
    }

    @Override
    public String getBuildText()
    {
        return "Mounting replica disks on appliance";
    }

    @Override
    public String getDestroyText()
    {
        return "Unmounting replica disks from appliance";
    }

    @Override
    public Log getLog()
    {
        return jobLog;
    }
	/**
	 * This override and the two below have empty bodies, so calling them from performMounting and
	 * delete has no effect.
	 */
	@Override
	public void addLowLevelStateForRealizable(String extendedLowLevelState) {
	}
	@Override
	public void updateLowLevelStateForRealizable(String extendedLowLevelState) {
	}
	@Override
	public void updateLowLevelStateForRealizableInError(String extendedLowLevelState) {
	}

}
