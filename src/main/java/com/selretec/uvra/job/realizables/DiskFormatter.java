package com.selretec.uvra.job.realizables;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selretec.common.utils.CommandExecutor;
import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.DefaultCommandExecutorFactory;
import com.selretec.common.utils.Parted;
import com.selretec.common.utils.PartedImpl;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.linuxmanagement.system.VolumeInfoHelper;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.Volume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;

/**
 * Partitions and formats volumes according to the configured type.
 */
public class DiskFormatter implements Realizable
{
	
	// the disk builder, calculates disks needed and what they are built on
	private LvraDiskBuilder jobDiskBuilder;
	
	private DiskConfigurationProvider diskConfigurationProvider;
	
	// job specific logger
	private Log jobLog;

	/**
	 * 30 seconds, passed as the timeout to every waitForDeviceReady call.
	 */
	private static long deviceWaitTimeoutMillis = 1000 * 30;
        
        private RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;
	private AtomicDiskOperationsService atomicDiskOperationsService;
        private CheckAttachedDisksBuilder checkAttachBuilder;
        /**
         * 2 TB in MB: 2 * 1024 * 1024 = 2097152. A disk of exactly this size still gets an msdos
         * table; anything larger gets gpt.
         */
        public final long TWOTBPARTITIONSIZEINMB=2097152;

    /**
     * Construct a new DiskFormatter.
     *
     * @param jobDiskBuilder
     *            The job disk builder.
     * @param log
     *            The log to use for this job.
     * @param vimServiceProvider
     *            Service provider for VIM use.
     * @param diskConfigurationProvider
     *            Service provider for disk configuration.
     * @param lowlevelProvider
     * @param atomicDiskOperationsService
         * @param checkAttachBuilder
     */
	public DiskFormatter(LvraDiskBuilder jobDiskBuilder, Log log,
			VimServiceProvider vimServiceProvider,
			DiskConfigurationProvider diskConfigurationProvider,
			RealizableLevelExtendedLowLevelStateProvider lowlevelProvider,
			AtomicDiskOperationsService atomicDiskOperationsService,
                        CheckAttachedDisksBuilder checkAttachBuilder)
	{
		this.jobDiskBuilder = jobDiskBuilder;
		this.jobLog = log;
		this.diskConfigurationProvider = diskConfigurationProvider;
		this.lowlevelProvider = lowlevelProvider;
		this.atomicDiskOperationsService = atomicDiskOperationsService;
                this.checkAttachBuilder=checkAttachBuilder;
	}

	@Override
	public void build() throws Exception
	{
            lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateReplicaDiskFormatBuild
                .toString());

		try
		{
			List<VimDiskInfo> disksToPartitionAndFormat = getListOfDisksToPartitionAndFormat();
			if (disksToPartitionAndFormat.isEmpty())
			{
                                jobLog.info("No disks need to be partitioned and formatted.");
			}
			else
			{
                                create(disksToPartitionAndFormat);
			}
		}
		catch (Exception e)
		{
            this.updateLowLevelStateForRealizableInError(LowLevelStateMessageId.LowLevelStateReplicaDiskFormatBuild.toString());
			throw e;
		}

        // Reached only on success. On failure the extended state is left in place and the
        // exception is rethrown.
        lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateReplicaDiskFormatBuild.toString());
	}

    private void create( List<VimDiskInfo> listOfDisksNeededToPartitioned) throws Exception
    {
        // Sorting happens in place on the caller's list. A shorter name always comes first, so a
        // parent mount point such as "/home" is handled before "/home/a".
        listOfDisksNeededToPartitioned = sortVimDiskInfoCreates(listOfDisksNeededToPartitioned);
        CommandExecutorFactory commandExecutorFactory = new DefaultCommandExecutorFactory();

        Map<String, Volume> sourceVolumeMap = getSourceVolumeMap();
        for (VimDiskInfo vimDiskInfoCreate : listOfDisksNeededToPartitioned)
        {
            Volume sourceVolume = sourceVolumeMap.get(vimDiskInfoCreate.getVolumeName());

            String fstype = sourceVolume.getDriveFormat();

            Integer inodeSize = VolumeInfoHelper.unmarshalVolumeMetadata(sourceVolume.getMetadata()).getInodeSize();
            String partitionDevice = null;
            if (vimDiskInfoCreate.getBlockDeviceType().equals(VimDiskInfo.BlockDeviceType.PARTITION))
            {
                // String concatenation, not arithmetic: "/dev/sdb" becomes "/dev/sdb1", the single
                // partition that createPartition makes. Logical volumes use their block device as
                // it is.
                partitionDevice = vimDiskInfoCreate.getBlockDevice() + 1;
            }
            else
            {
                partitionDevice = vimDiskInfoCreate.getBlockDevice();
            }

            try
            {
                // A device that already holds a single partition of this fstype skips both
                // partitioning and mkfs. Re-running the build therefore does not reformat disks
                // done on an earlier pass.
                if (!isAlreadyPartitioned(vimDiskInfoCreate.getBlockDevice(), fstype, commandExecutorFactory))
                {
                    // Logical volumes are matched by name against the source logical volumes. They
                    // get a filesystem but no partition table.
                    if (partitionNeeded(vimDiskInfoCreate))
                    {
                        createPartition(fstype, vimDiskInfoCreate.getBlockDevice(), commandExecutorFactory, vimDiskInfoCreate.getSizeMB());
                        // Make sure we have at least a little bit of settling time
                        if (!waitForDeviceReady(partitionDevice, deviceWaitTimeoutMillis))
                        {
                            String message = "Timeout waiting for device " + partitionDevice;
                            jobLog.warn(message);
                            throw new RuntimeException(message);
                        }
                        
                    }
                    // Boot-flag failures are only logged inside makePartitionBootable, so
                    // formatting still goes ahead.
                    if (vimDiskInfoCreate.isBoot())
                    {
                        // Only partition 1 of the block device gets the boot flag
                        makePartitionBootable(partitionDevice, vimDiskInfoCreate.getBlockDevice(), commandExecutorFactory);
                    }
                    String label = calculateFilesystemLabel(partitionDevice, vimDiskInfoCreate.getVolumeName());
                    makeFileSystem(commandExecutorFactory.createCommandExecutor(), partitionDevice, fstype, label, inodeSize);
                }
            }
            catch (Exception e)
            {
                jobLog.error("Failed to partition and format disk on appliance.", e);
                // Any failure stops the whole loop. Disks earlier in the sorted order stay
                // formatted.
                throw new RuntimeException(e);
            }
            // This runs even when formatting was skipped, so every disk must be readable before
            // the next one is handled.
            if (!waitForDeviceReady(partitionDevice, deviceWaitTimeoutMillis))
            {
                String message = "Timeout waiting for device " + partitionDevice;
                jobLog.warn(message);
                throw new RuntimeException(message);
            }

        }

    }

    /**
     * Gets a list of disks that need to be partitioned and formatted.
     *
     * @return The partitions and LVM logical volumes with origin DiskOrigin.Create.
     * @throws Exception
     *             If an error is encountered.
     */
    private List<VimDiskInfo> getListOfDisksToPartitionAndFormat() throws Exception
    {
        JobDisks jobDisks = jobDiskBuilder.getJobDisks();
        // Only partitions need to wait for attachment here. Logical volumes are added to the
        // result without this check.
        final List<VimDiskInfo> attachedPartitionDisks = jobDisks.getPartitions(DiskOrigin.Create);

        if (!attachedPartitionDisks.isEmpty())
        {
            // Wait until all attached partition disks are readable on the appliance
            RunWithResource<IAtomicDiskOperations> workWithDisks = new RunWithResource<IAtomicDiskOperations>()
            {
                @Override
                public void runWithResource(IAtomicDiskOperations atomicDiskOperations)
                {
                    try
                    {
                        atomicDiskOperations.discoverBlockDevices(CheckAttachedDisksCommandType.RetryUntilAllDisksAreAttachedToApplianceAndReadable, attachedPartitionDisks, jobLog, checkAttachBuilder);
                    }
                    catch (Exception e)
                    {
                        // Just need to propagate; no cleanup necessary
                        throw Throwables.propagate(e);
                    }
                }
            };

            // The discovery retries until every attached partition disk is readable. It runs under
            // the service's atomic disk-operation scope, and a failure there is rethrown unchanged
            // or wrapped.
            atomicDiskOperationsService.doAtomicallywithAtomicDiskOperations(workWithDisks);
        }
        List<VimDiskInfo> logicalVolumes = jobDisks.getLvmLogicals(DiskOrigin.Create);
       // Partitions come before logical volumes here, but create re-sorts the list by volume name.
       List<VimDiskInfo> listOfDisksNeededToPartitionedAndFormatted=Lists.newArrayList(Iterables.concat(attachedPartitionDisks,
                                             logicalVolumes));
       
       return listOfDisksNeededToPartitionedAndFormatted;
    }

    /**
     * Sort disks to be able to properly mount them.
     * 
     * @param listOfDisksNeededToPartitionedAndMounted
     *            Disks to be sorted.
     * @return the sorted disks.
     */
    private List<VimDiskInfo> sortVimDiskInfoCreates(List<VimDiskInfo> listOfDisksNeededToPartitionedAndMounted)
    {
        // Sort disk creates so we mount /foo before /foo/bar, &c
        Collections.sort(listOfDisksNeededToPartitionedAndMounted, new Comparator<VimDiskInfo>()
        {
            @Override
            public int compare(VimDiskInfo rule1, VimDiskInfo rule2)
            {
                // Orders by name length first, then by String.compareTo for equal lengths. That
                // makes the order total and repeatable.
                if (rule1.getVolumeName().length() > rule2.getVolumeName().length())
                {
                    return 1;
                }
                else if (rule1.getVolumeName().length() < rule2.getVolumeName().length())
                {
                    return -1;
                }
                else
                {
                    return rule1.getVolumeName().compareTo(rule2.getVolumeName());
                }
            }
        });
        return listOfDisksNeededToPartitionedAndMounted;
    }

    private void makeFileSystem(CommandExecutor executor, String device, java.lang.String fsType, String label,
            Integer inodeSize)
            throws Exception
    {
        jobLog.info("Formatting the disk : " + device + " having fstype : " + fsType);
        int exitValue = -1;
        List<String> command = new ArrayList<String>();
        
        // Each filesystem needs its own force flag. A device that already holds a filesystem would
        // otherwise make mkfs stop and prompt.
        if (fsType.equals("swap"))
        {
            command.add("mkswap");
            command.add("-f");
        }
        else if (fsType.equals("xfs"))
        {
            command.add("mkfs.xfs");
            command.add("-f");
        }
        // format reiserfs in unattended mode.
        else if (fsType.equals("reiserfs"))
        {
            command.add("mkfs.reiserfs");
            command.add("-f");
            command.add("-q");
        }
        // All other file systems
        else
        {
            command.add("mkfs." + fsType);
            command.add("-F"); // force
            // The inode size is passed only in this generic branch. swap, xfs and reiserfs never
            // receive -I.
            if (inodeSize != null)
            {
                command.add("-I");
                command.add(inodeSize.toString());
            }
        }
        // A null or empty label adds no label option at all.
        if (label != null && label.length()>0) 
        {
            // reiserfs uses -l
            if(fsType.equals("reiserfs"))
            {
                command.add("-l");
            }
            // all other file systems use -L
            else
            {
                command.add("-L");
            }
            command.add(label);
        }
        // The device must be the last argument, after all options. Example: mkfs.ext4 -F -I 256 -L
        // root /dev/sdb1.
        command.add(device);
        exitValue = executor.exec(command, null);
        if (exitValue != 0)
        {
            // The exception message is the executor's own toString, which is the only detail
            // reported for a failed mkfs.
            throw new Exception(executor.toString());
        }
    }
    
    /**
     * Get the label we want to use for the filesystem label.
     * @param partitionDevice
     * @param volumeName
     * @return the label, or null if none applies
     */
    private String calculateFilesystemLabel(String partitionDevice, String volumeName)
    {
        List<Volume> volumeList = getSourceVolumesList();
        // Stays null when no source volume matches, and makeFileSystem then formats without a
        // label.
        String label = null;
        
    	// If several volumes match, the label from the last one wins. Each match also waits for
    	// the device again.
    	for (Volume volume : volumeList)
    	{
    		if (volume.getName().equals(volumeName) && volume.getVolumeType().equals("LABEL"))
    		{
    			label = volume.getLabel();
    			boolean isSwap = volume.getDriveFormat().equals("swap");
    			// if no label specified, and it's a swap partition, we need a unique label because swap
    			// partitions are commonly defined by UUID in linux and multiple versions of the migrated
    			// VM will reside on the same Replica.
    			if (label == null && isSwap && volume.getVolumeType().equals("DEVICE"))
    			{
    				label = "SWAP-" + volume.getLabel().substring(volume.getLabel().lastIndexOf('/') + 1);
    			}
    			if (!waitForDeviceReady(partitionDevice, deviceWaitTimeoutMillis))
                {
                    String message = "Timeout waiting for device " + partitionDevice;
                    jobLog.warn(message);
                    throw new RuntimeException(message);
                }
    		}
    	}
    	return label;
    }
    
    /**
     * Sets the boot flag on partition 1 of the block device.
     * @param partitionDevice
     * @param blockDevice
     * @param commandExecutorFactory
     */
    private void makePartitionBootable(String partitionDevice, String blockDevice, CommandExecutorFactory commandExecutorFactory)
    {
    	jobLog.info("Making disk : " + partitionDevice + " to be bootable");

    	Parted parted = new PartedImpl(commandExecutorFactory);
    	try
		{
			// Partition number 1 matches the single partition created by createPartition.
			parted.setBootFlag(blockDevice, 1, true);
			// force re-read of partition table
			parted.readPartitionTable(blockDevice);
	        if (!waitForDeviceReady(partitionDevice, deviceWaitTimeoutMillis))
            {
                String message = "Timeout waiting for device " + partitionDevice;
                jobLog.warn(message);
                throw new RuntimeException(message);
            }
		}
		catch (Exception e)
		{
			// Every failure here, a device timeout included, is logged and swallowed, so the
			// caller never sees it.
			jobLog.warn("Failed to set boot flag", e);
		}

    }
    
    /**
     * Partitions a device.
     *
     * @param device
     *            The device to be partitioned
     * @param commandExecutorFactory
     *            The command executor factory
     * @throws Exception
     */
    private void createPartition(java.lang.String fsType,java.lang.String device, CommandExecutorFactory commandExecutorFactory, long vimDiskSizeInMB)
        throws Exception
    {
    	Parted parted = new PartedImpl(commandExecutorFactory);
    	
        // if greater than two TB we setting the label type as gpt.
        // As MBR disk can't manage the disk beyond 2TB and Fdisk can't get the disk more than 2TB.
        if (vimDiskSizeInMB > TWOTBPARTITIONSIZEINMB)
        {
            jobLog.info("Creating a GPT partition on device : " + device + " having fstype : " + fsType);
            parted.makeTable(device, "gpt");
        }
        else
        {
            jobLog.info("Creating a MSDOS partition on device : " + device + " having fstype : " + fsType);
            parted.makeTable(device, "msdos");
        }
        // The table must exist before the partition is added. Re-reading the table afterwards lets
        // the kernel expose the partition device that create waits on.
        parted.makeSinglePartition(device, fsType);
        parted.readPartitionTable(device);
    }

    /**
     * Verify if the given disk is already partitioned.
     *
     * @param device
     *            The device to evaluate
     * @param fsType
     *            The fsType to evaluate
     * @param commandExecutorFactory
     *            The command executor factory to use for this specific disk.
     * @return true/false The disk is/is not partitioned.
     * @throws Exception
     *             Indicates there was a problem with the parted command
     */

    private boolean isAlreadyPartitioned(String device, java.lang.String fsType,
            CommandExecutorFactory commandExecutorFactory) throws Exception
    {
	Parted parted = new PartedImpl(commandExecutorFactory);
	// The fsType takes part in the check, so a single partition of a different type counts as not
	// partitioned.
	return parted.isSinglePartitioned(device, fsType);
    }
    
    /**
     * There is one exception for this partition, that should be skipped, it is
     * for logical partitions(because the partition gets inherently created for
     * the logical volumes.
     *
     * @param scsiExposedDisks
     *            The disk to evaluate
     * @return true/false Whether this partition needs to be partitioned
     */
    private boolean partitionNeeded(VimDiskInfo scsiExposedDisks)
    {
        Set<String> logicalVolumeNames = getSourceLogicalVolumeNames();
        // Name comparison is exact; a disk whose volume name is not a source logical volume always
        // gets a partition.
        if (logicalVolumeNames.contains(scsiExposedDisks.getVolumeName()))
        {
            // Skip these, we only need to create the filesystem for logical
            // volumes
            return false;
        }
        else
        {
            return true;
        }
    }

    private Set<String> getSourceLogicalVolumeNames()
    {
	    Set<String> logicalVolumeNames= Sets.newHashSet();
        for(LogicalVolume logicalVolume:diskConfigurationProvider.getLogicalVolumes())
        {
            logicalVolumeNames.add(logicalVolume.getName());
        }
        return logicalVolumeNames;
    }

    private List<Volume> getSourceVolumesList()
 {
        List<Volume> volumeList=Lists.newArrayList();
        for(Volume partitionVolume:diskConfigurationProvider.getPartitionVolumes())
        {
            volumeList.add(partitionVolume);
        }
        for (LogicalVolume logicalvolume:diskConfigurationProvider.getLogicalVolumes())
        {
            ((List) volumeList).add(logicalvolume);
        }
        return volumeList;}
    private Map<String, Volume> getSourceVolumeMap()
    {
        List<Volume> volumeList = getSourceVolumesList();
	    
        Map<String,Volume> sourceVolumeMap= Maps.newHashMap();
        for(Volume volume:volumeList)
        {
            // If names repeat, the later entry replaces the earlier one. Logical volumes are added
            // after partitions, so they win a clash.
            sourceVolumeMap.put(volume.getName(),volume);
        }
        return sourceVolumeMap;
    }
        
	
	/**
	 * Waits until the device can be opened and read.
	 *
	 * @param device
	 *            Path to the device to be checked
	 * @param timeout
	 *            Timeout in milliseconds
	 *
	 * @return (true/false) 
	 * true if the device is readable.
	 * false if the device did not become readable. 
	 */
	private boolean waitForDeviceReady(String device, long timeout)
	{
		// The device path is checked as a plain file: it must open and yield one byte.
		File deviceFile = new File(device);
		jobLog.info("Checking for device if they are ready to be readable");
		return checkFileExistsAndReadble(deviceFile, timeout);
	}
	
	private boolean checkFileExistsAndReadble(final File deviceFile,long timeout)
	{
		class checkDevices implements Callable<Object>
		{
			private File deviceFile;
			private boolean isReadyForReading = false;;
			public checkDevices(File deviceFile)
			{
				this.deviceFile = deviceFile;	
				
			}
			@Override
			public Object call() throws Exception
			{
				FileInputStream inStream = null;
				try
				{
					// A missing device node throws FileNotFoundException, which is an IOException.
					// It is therefore retried like an unreadable one.
					inStream = new FileInputStream(deviceFile);
					inStream.read();
					isReadyForReading = true;
				}
				catch (IOException e)
				{
					// Do nothing. We handled it already, it's still not ready for reading.
				}
				finally
				{
					if (inStream != null)
					{
						inStream.close();
					}
				}
				// Retry.restart asks the retrier for another attempt. Returning normally ends the
				// retries.
				if (!isReadyForReading)
				{
					// snooze
					Retry.restart();
				}
				return true;
			}
			
			public boolean getStatusOfDevice() {
				 return this.isReadyForReading;
			}
		}
		checkDevices fileDeviceChecker = new checkDevices(deviceFile);
		// The retry limit is the one RetryFactory defines for SOFT2MIN.
		Retry retrier =  RetryFactory.build(RetryFactory.Limit.SOFT2MIN);
		
		try 
		{
			// If the limit runs out, run throws, and this method reports false rather than
			// propagating.
			retrier.run(fileDeviceChecker);
		}
		catch (Exception e) 
		{
			// If we don't succeed within 2 mins, we still have an error
			return false;
		}
		
		// The flag is set only after a successful one-byte read, so true here means the last
		// attempt read the device.
		if (fileDeviceChecker.getStatusOfDevice()) {
		    return true;
		}
		return false;
	}


    @Override
    public void destroy() throws Exception
    {
    }

    @Override
    public List<Verifier> getVerifiers( VerificationActivity activity )
    {
        return null;
    }

    @Override
    public String getBuildText()
    {
        return "Formatting Replica disks on appliance";
    }

    @Override
    public String getDestroyText()
    {
        return "Updating Replica disks on appliance";
    }

    @Override
    public Log getLog()
    {
        return jobLog;
    }

    @Override
    public void addLowLevelStateForRealizable (String extendedLowLevelState)
    {
    }

    @Override
    public void updateLowLevelStateForRealizable (String extendedLowLevelState)
    {
    }

    @Override
    public void updateLowLevelStateForRealizableInError (String extendedLowLevelState)
    {
    }
}
