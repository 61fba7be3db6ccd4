/*
 * Performs the appliance-side disk and LVM steps of a job: rescanning SCSI hosts so attached
 * virtual disks get device nodes, removing those nodes and detaching the disks, renaming volume
 * groups between their source names and a job-suffixed form, deactivating groups, and clearing
 * stale device entries before a vgscan. The class keeps no state, and the rule its methods share
 * is the naming scheme: a group is renamed to name + "_job" + jobId by
 * renameVolumeGroupsToIncludeJobId and back to name by renameVolumeGroupsToMatchSource. After
 * renaming back, each source volume's /dev/mapper path that still carries the suffix is rewritten
 * to the plain name, with hyphens doubled as device-mapper names require.
 */
package com.selretec.uvra.job.atomicoperations;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.selretec.common.utils.CommandExecutor;
import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.DefaultCommandExecutorFactory;
import com.selretec.common.utils.Lvm;
import com.selretec.common.utils.RobustThreadSleeper;
import com.selretec.common.utils.SourceVolumeInfoLinux;
import com.selretec.common.utils.job.BlockDeviceRemover;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.utils.retry.Retry;
import com.selretec.utils.retry.RetryFactory;
import com.selretec.uvra.job.CheckAttachedDisks;
import com.selretec.uvra.job.CheckAttachedDisksBuilder;
import com.selretec.uvra.job.CheckAttachedDisksCommandType;
import com.selretec.uvra.job.DiskOrigin;
import com.selretec.uvra.job.DiskRemoverFromApplianceVM;
import com.selretec.uvra.job.JobDisks;
import com.selretec.uvra.job.LocalDiskUtility;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.sysprep.api.JobContext;
import com.selretec.uvra.sysprep.api.PortabilityFactory;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.VimDiskInfo;
import com.selretec.vimwrapper.VimService;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;

/**
 * Has no fields, so its methods share nothing but their arguments and the appliance's disk and LVM
 * state they change.
 */
class AtomicDiskOperations implements IAtomicDiskOperations
{
	@Override
	public void rescanScsiBusses() throws Exception
	{
		// Writing "- - -" to a host's scan node asks the kernel to rescan every channel, target
		// and LUN on that host, so newly attached virtual disks get device nodes.
		// listFiles gives null where the kernel has no SCSI support at all: nothing to rescan.
		File[] hosts = new File( "/sys/class/scsi_host" ).listFiles();
		for ( File host : hosts == null ? new File[0] : hosts )
		{
			// Each entry under scsi_host is a host directory such as host0, so this targets
			// /sys/class/scsi_host/host0/scan.
			File rescanFilesystemNode = new File( "/sys/class/scsi_host/" + host.getName() + "/scan" );
			// An IOException here, for example when the process may not write to sysfs, ends the
			// loop and leaves later hosts unscanned.
			Files.write( "- - -", rescanFilesystemNode, Charsets.US_ASCII );
		}

	}

	/**
	 * Builds the checker for the given mode, rescans, then runs the checker under a retrier,
	 * because device nodes can appear some time after the rescan.
	 * detachDisksFromApplianceIfAttached reads each disk's block device only after this returns.
	 */
	@Override
	public void discoverBlockDevices( CheckAttachedDisksCommandType checkAttachedDisksCommandType, List<VimDiskInfo> applianceDisks, Log jobLog, CheckAttachedDisksBuilder checkAttachBuilder ) throws Exception
	{
		CheckAttachedDisks diskChecker = checkAttachBuilder.createCheckAttachedDisk( checkAttachedDisksCommandType, applianceDisks, jobLog );

		jobLog.info( "Performing rescan of SCSI busses." );
		rescanScsiBusses();

		jobLog.info( "Begin looking for SCSI device files." );
		Retry retrier = RetryFactory.build( RetryFactory.Limit.SOFT2MIN );
		try
		{
			retrier.run( diskChecker );
		}
		catch ( Exception e )
		{
			// Any exception from the retrier surfaces as one checked exception naming this stage,
			// with the cause kept.
			throw new Exception( "Check for SCSI device files corresponding to attached disks failed.", e );
		}
		jobLog.info( "Finished looking for SCSI device files." );
	}

	/**
	 * Runs discovery in the mode that finds which listed disks are attached, deletes the device
	 * node of each disk that has one, then detaches just those disks from the appliance VM. A disk
	 * with no block device is treated as not attached and is left alone.
	 */
	@Override
	public void detachDisksFromApplianceIfAttached( List<VimDiskInfo> possiblyAttachedDisks, IVimVm applianceVm, Log jobLog, CheckAttachedDisksBuilder checkAttachBuilder ) throws Exception
	{
		discoverBlockDevices( CheckAttachedDisksCommandType.DetermineWhichDisksAreCurrentlyAttached, possiblyAttachedDisks, jobLog, checkAttachBuilder );

		// Determine which of the possibly attached disks were actually attached and remove the associated block devices (i.e. /dev/sdX) before attempting a detach...
		List<VimDiskInfo> disksThatAreAttached = Lists.newArrayListWithCapacity( possiblyAttachedDisks.size() );
		for ( VimDiskInfo attachInfo : possiblyAttachedDisks )
		{
			// A null block device means discovery found no device node for this disk, so it is
			// only logged and kept out of the detach list.
			if ( attachInfo.getBlockDevice() == null )
			{
				jobLog.info( "Could not find the block device corresponding to disk " + attachInfo.getFullFile() + ". Continuing without deleting the block device for Appliance Bus Number : "
						+ attachInfo.getApplianceBus() + "& Appliance Unit Number : " + attachInfo.getApplianceUnitNumber() );
			}
			else
			{
				BlockDeviceRemover.remove( attachInfo.getBlockDevice(), jobLog );
				disksThatAreAttached.add( attachInfo );
			}
		}

		// The list may be empty when no listed disk had a device node.
		DiskRemoverFromApplianceVM.detachApplianceDisks( applianceVm, disksThatAreAttached, jobLog );

	}

	/**
	 * Gives the suffix used on job-renamed volume groups, e.g. jobId "42" gives "_job42";
	 * appendJobIdToVgName builds the same form.
	 */
	@Override
	public String computeVolumeGroupNameSuffix( String jobId )
	{
		return "_job" + jobId;
	}

	/**
	 * Reverses renameVolumeGroupsToIncludeJobId for each source group: "data" with jobId 42 is
	 * found as "data_job42", deactivated, renamed to "data", recorded in the job store,
	 * reactivated, then polled until LVM reports it with its logical volumes. Once all groups are
	 * back, each source volume's device path is rewritten.
	 */
	@Override
	public void renameVolumeGroupsToMatchSource( Collection<VolumeGroup> volumeGroups, JobContext jContext, String jobId, Log jobLog, DiskConfigurationProvider diskConfigurationProvider, Lvm lvm,
			JobPersistentProvider jobPersistentProvider ) throws Exception
	{

		for ( VolumeGroup volumeGroup : volumeGroups )
		{
			String volumeGroupNameTarget = volumeGroup.getName();
			// The appliance-side name is the source name plus this job's suffix.
			String volumeGroupNameSource = volumeGroup.getName() + computeVolumeGroupNameSuffix( jobId );

			jobLog.info( "Deactivating the volumeGroup : " + volumeGroupNameSource + " on appliance" );
			lvm.deActivateVolumeGroup( volumeGroupNameSource, true );

			jobLog.info( "Renaming the volumeGroup : " + volumeGroupNameSource + " to volumeGroup : " + volumeGroupNameTarget + " on appliance" );
			lvm.renameVolumeGroup( volumeGroupNameSource, volumeGroupNameTarget );

			// update volumegroup in jobs
			jobLog.info( "Begin to update volume groups in jobs." );
			// The job store is updated only after LVM accepted the rename, so a rename that throws
			// leaves stored names matching the disks.
			jobPersistentProvider.updateVolumeGroup( volumeGroupNameSource, volumeGroupNameTarget );
			jobLog.info( "Finish updating volume groups in jobs." );

			jobLog.info( "Activating the volumeGroup : " + volumeGroupNameTarget + " on appliance" );
			lvm.activateVolumeGroup( volumeGroupNameTarget, true );
			jobLog.info( "Finished Activating the volumeGroup : " + volumeGroupNameTarget + " on appliance" );

			// The source group's logical volume names are what the check below expects to find
			// under the new name.
			List<String> logicalVolumeNameList = getLogicalVolumeNameList( volumeGroup );

			jobLog.info( "Begin to check if the volume group has been renamed." );
			// after renaming check if the volume group is present.
			if ( !volumeGroupHasBeenRenamed( volumeGroupNameTarget, lvm, jobLog, logicalVolumeNameList ) )
			{
				// A failed check stops the loop; groups renamed in earlier passes stay renamed.
				throw new RuntimeException( "Cannot rename volume group : " + volumeGroup.getName() );
			}
		}

		jobLog.info( "Begin to change the Volume Device Name." );
		// Runs only after every group passed its rename check; the device paths still hold the job
		// suffix and are matched against it.
		List<SourceVolumeInfoLinux> sourceVolumesList = jContext.getContextLinux().getSourceVolumes();
		for ( SourceVolumeInfoLinux sourceVolume : sourceVolumesList )
		{
			changeVolumeDeviceName( diskConfigurationProvider, sourceVolume, jobLog, jobId );
		}
	}

	/**
	 * Rebuilds the image through the portability layer for this job context, then pauses one
	 * second before returning.
	 */
	@Override
	public void doSysprepImageRebuild( JobContext jContext )
	{
		PortabilityFactory factory = new PortabilityFactory( jContext );
		factory.prepapreVm().rebuildImage();
		RobustThreadSleeper.sleep( 1000 );

	}

	/**
	 * Tries every listed group even after failures, collecting each exception by group name, then
	 * throws one RuntimeException describing all of them. A name listed twice keeps only its last
	 * exception.
	 */
	@Override
	public void deactivateVolumeGroups( List<String> volumeGroups, Log jobLog, Lvm lvm )
	{
		Map<String, Exception> exceptions = Maps.newHashMapWithExpectedSize( volumeGroups.size() );
		for ( String volumeGroup : volumeGroups )
		{
			String volumeGroupNameTarget = volumeGroup;
			jobLog.info( "Deactivating the volumeGroup : " + volumeGroupNameTarget + " for failOver on appliance" );
			try
			{
				lvm.deActivateVolumeGroup( volumeGroupNameTarget, true );
			}
			catch ( Exception e )
			{
				exceptions.put( volumeGroup, e );
			}
		}

		if ( !exceptions.isEmpty() )
		{
			StringBuilder sb = new StringBuilder();
			// Numbers the entries in the report, starting at 1.
			Integer eCount = 0;
			for ( String vg : exceptions.keySet() )
			{
				// A null group name is left out of the report, though its failure still causes the
				// throw below.
				if ( vg == null )
					continue;
				eCount++;
				Exception e = exceptions.get( vg );
				sb.append( "   Exception " + eCount + " while processing volume group " + vg + "\n" );
				sb.append( "       ... type: " + e.getClass().getSimpleName() + "\n" );
				sb.append( "       ... message: " + e.getMessage() + "\n" );
				// The whole stack trace is flattened onto one line, so the report fits in a single
				// exception message.
				sb.append( "       ... call stack: " + Arrays.toString( e.getStackTrace() ) + "\n" );
			}
			throw new RuntimeException( "One or more volume groups could not be deactivated.  Exceptions were as follows: " + sb.toString() );
		}

	}

	/**
	 * Opens a VIM service session, looks up the replica and appliance VMs, detaches the
	 * partition-created disks and then the LVM physical disks from the appliance, and verifies the
	 * detach against the replica VM when that VM was found. The session is released in every case,
	 * including when opening it failed and the variable is still null.
	 */
	@Override
	public void detachReplicaDrivesFromAppliance( List<VimDiskInfo> partitionCreatesList, VimServiceProvider vimServiceProvider, ReplicaConfiguration replicaConfiguration, LvraDiskBuilder jobDiskBuilder,
			Log jobLog, CheckAttachedDisksBuilder checkAttachBuilder ) throws Exception
	{
		VimService vimService = null;
		try
		{
			vimService = vimServiceProvider.newVimService();

			IVimVm replicaVm = vimServiceProvider.retrieveReplicaVm( vimService, replicaConfiguration.getReplicaDisplayName() );
			IVimVm applianceVm = vimServiceProvider.retrieveApplianceVm( vimService );

			JobDisks jobDisks = jobDiskBuilder.getJobDisks();
			// Takes the LVM physical disks of origin CreateOrPreExisting from the job's disk set.
			List<VimDiskInfo> lvmPhysicals = jobDisks.getLvmPhysicals( DiskOrigin.CreateOrPreExisting );

			// Each call runs its own rescan and discovery, so the second list is discovered after
			// the first list's disks are gone.
			detachDisksFromApplianceIfAttached( partitionCreatesList, applianceVm, jobLog, checkAttachBuilder );
			detachDisksFromApplianceIfAttached( lvmPhysicals, applianceVm, jobLog, checkAttachBuilder );

			// Without a replica VM there is nothing to verify against, so the detach goes
			// unchecked.
			if ( replicaVm != null )
			{
				DiskRemoverFromApplianceVM.verifyDetach( applianceVm, replicaVm, jobLog );
			}
		}
		finally
		{
			vimServiceProvider.releaseVimService( vimService );
		}

	}

	/**
	 * Deletes the /dev/<vg> directory and each /dev/mapper/<vg>-<lv> node for every group and
	 * volume the provider lists, then runs vgscan. For vg "data" with lv "root" the commands are
	 * rm -rf /dev/data and rm -rf /dev/mapper/data-root. Commands run in list order and the first
	 * non-zero exit throws with the command's output and error text, skipping the rest and the
	 * vgscan.
	 */
	@Override
	public void cleanUpApplianceLvmCache( DiskConfigurationProvider diskConfigurationProvider, Log jobLog ) throws Exception
	{
		List<List<String>> commandList = Lists.newArrayList();
		CommandExecutorFactory commandExecutorFactory = new DefaultCommandExecutorFactory();
		CommandExecutor executor = commandExecutorFactory.createCommandExecutor();
		Map<String, List<String>> volumeGroupToLogicalVolumeLookup = diskConfigurationProvider.getLogicalVolumeNamesVersusVolumeGroup( DiskOrigin.CreateOrPreExisting );

		Iterator it = volumeGroupToLogicalVolumeLookup.entrySet().iterator();

		while ( it.hasNext() )
		{
			Map.Entry pairs = (Map.Entry) it.next();
			List<String> logicalVolume = (List<String>) pairs.getValue();

			// Each group's directory command comes before its volumes' commands.
			commandList.add( Lists.newArrayList( "rm", "-rf", "/dev/" + pairs.getKey() ) );

			for ( String logicalVolumeName : logicalVolume )
			{
				// The names are joined with a single hyphen as given, with no hyphen doubling.
				List<String> command = Lists.newArrayList( "rm", "-rf", "/dev/mapper/" + pairs.getKey() + "-" + logicalVolumeName );
				commandList.add( command );
			}
		}

		jobLog.info( "FailingOver is cleaning up the device entries" );

		for ( List<String> command : commandList )
		{
			jobLog.info( "FailingOver cleaning up command: " + command );
			int exitValue = executor.exec( command, null );
			if ( exitValue != 0 )
				throw new Exception( executor.getOutput().toString() + "\n" + executor.getError().toString() );
		}

		jobLog.info( "FailingOver is done cleaning up the device entries" );

		jobLog.info( "FailingOver is updating the LVM cache on appliance" );

		// execute vgscan command at the end
		List<String> command = Lists.newArrayList( "vgscan" );
		int exitValue = executor.exec( command, null );
		if ( exitValue != 0 )
			throw new Exception( executor.getOutput().toString() + "\n" + executor.getError().toString() );

		jobLog.info( "FailingOver is done updating the LVM cache on appliance" );
	}

	/**
	 * Rename the Volume Groups which were used by replicate. Do this by adding the supplied jobId to the VG name. This will result in the
	 * suffix "_job####" being added to every VG name.
	 * 
	 * @param lvm
	 * @param volumeGroups
	 * @param lvmPhysicals
	 * @throws Exception
	 */
	@Override
	public void renameVolumeGroupsToIncludeJobId( Lvm lvm, List<VolumeGroup> volumeGroups, List<VimDiskInfo> lvmPhysicals, String jobId, Log jobLog, JobPersistentProvider jobPersistentProvider )
			throws Exception
	{
		// No LVM physical disks means nothing to rename, and vgscan is skipped too.
		if ( lvmPhysicals.isEmpty() )
			return;
		jobLog.info( "Scanning for new LVM items." );
		// Rescans so LVM knows about groups on the disks just attached before their names are
		// asked for.
		lvm.doVgscan();

		// Only device names ending in a digit are queried, e.g. /dev/sdb1 but not /dev/sdb; the
		// set keeps one entry for a group spanning several devices, and devices with no group are
		// skipped.
		List<String> blockDevices = LocalDiskUtility.getPhysicalVolumeBlockDevices( lvmPhysicals,
				LocalDiskUtility.BlockDeviceInclusionStrategy.IncludeOnlyDevicesWithNumericalSuffix );
		Set<String> currentVolumeGroupNames = Sets.newHashSet();
		for ( String blockDevice : blockDevices )
		{
			String volumeGroupNameAssociatedWithBlockDevice = lvm.getVolumeGroupNameAssociatedWithBlockDevice( blockDevice );
			if ( volumeGroupNameAssociatedWithBlockDevice != null )
			{
				currentVolumeGroupNames.add( volumeGroupNameAssociatedWithBlockDevice );
			}
		}

		Set<String> volumeGroupNamesFromSource = Sets.newHashSetWithExpectedSize( volumeGroups.size() );
		// Keyed by the name each source group should have after renaming, e.g. "data_job42", so
		// the source group can be found from the rename target.
		Map<String, VolumeGroup> volumeGroupsByNameWithJobId = Maps.newHashMapWithExpectedSize( volumeGroups.size() );

		for ( VolumeGroup vg : volumeGroups )
		{
			volumeGroupNamesFromSource.add( vg.getName() );
			volumeGroupsByNameWithJobId.put( appendJobIdToVgName( vg.getName(), jobId ), vg );
		}

		for ( String actualVolumeGroupNameInApplianceBeforeCall : currentVolumeGroupNames )
		{
			// The target is the source name plus this job's suffix, worked out by
			// appendOrReplaceJobId.
			String volumeGroupNameTarget = appendOrReplaceJobId( actualVolumeGroupNameInApplianceBeforeCall, jobId, volumeGroupNamesFromSource );

			jobLog.info( "Waiting for the Volume Group " + actualVolumeGroupNameInApplianceBeforeCall + " to be recognized by LVM so it can be renamed." );
			lvm.waitForVolumeGroupToBePresent( actualVolumeGroupNameInApplianceBeforeCall );

			jobLog.info( "Deactivating the volumeGroup : " + actualVolumeGroupNameInApplianceBeforeCall + " on appliance so as to rename" );
			// A failed deactivation is only warned about; the rename is still tried.
			boolean wasDeactivated = lvm.deActivateVolumeGroup( actualVolumeGroupNameInApplianceBeforeCall, false );
			if ( !wasDeactivated )
			{
				jobLog.warn( "Volume Group " + actualVolumeGroupNameInApplianceBeforeCall + " was not deactivated!" );
			}
			jobLog.info( "Renaming the volumeGroup : " + actualVolumeGroupNameInApplianceBeforeCall + " to volumeGroup : " + volumeGroupNameTarget + " on appliance" );
			lvm.renameVolumeGroup( actualVolumeGroupNameInApplianceBeforeCall, volumeGroupNameTarget );

			// update volumegroup in jobs
			jobLog.info( "Begin to update the volume groups name in job." );
			jobPersistentProvider.updateVolumeGroup( actualVolumeGroupNameInApplianceBeforeCall, volumeGroupNameTarget );
			jobLog.info( "Finish updating the volume groups name in job." );

			jobLog.info( "Activating the volumeGroup : " + volumeGroupNameTarget + " on appliance" );
			lvm.activateVolumeGroup( volumeGroupNameTarget, true );
			jobLog.info( "Finished Activating the volumeGroup : " + volumeGroupNameTarget + " on appliance" );

			// A target not in the map means the computed name matches no source group with this
			// job's suffix, which is raised as an error rather than skipping the check.
			VolumeGroup volumeGroup = volumeGroupsByNameWithJobId.get( volumeGroupNameTarget );
			if ( volumeGroup != null )
			{
				List<String> logicalVolumeNameList = getLogicalVolumeNameList( volumeGroup );

				// after renaming check if the volume group is present.
				if ( !volumeGroupHasBeenRenamed( volumeGroupNameTarget, lvm, jobLog, logicalVolumeNameList ) )
				{
					throw new RuntimeException( "Cannot rename volume group : " + volumeGroup.getName() );
				}
			}
			else
			{
				throw new IllegalStateException( "Unexpected error in VolumeGroup name calculation: " + volumeGroupNameTarget );
			}

		}

	}

	/**
	 * Runs the LVM check for the group and its logical volume names under a retrier; a false
	 * result calls Retry.restart to ask for another attempt, and whatever the retrier returns is
	 * the result.
	 */
	private boolean volumeGroupHasBeenRenamed( final String volumeGroup, final Lvm lvm, final Log jobLog, final List<String> logicalVolumeName ) throws Exception
	{
		Callable<Boolean> renameChecker = new Callable<Boolean>()
		{

			@Override
			public Boolean call() throws Exception
			{
				jobLog.info( "Checking if volume group renamed to original : " + volumeGroup );
				boolean isRenamed = lvm.isVolumeGroupRenamed( volumeGroup, logicalVolumeName );
				if ( !isRenamed )
				{
					jobLog.info( "Volume Group Renamed check failed and try it again." );
					Retry.restart();
				}
				jobLog.info( "IsVolumeGroupRenamed is " + isRenamed );
				return isRenamed;
			}
		};

		Retry retrier = RetryFactory.build( RetryFactory.Limit.SOFT2MIN );

		return retrier.run( renameChecker );

	}

	/**
	 * Rewrites a /dev/mapper device path that carries this job's suffix to the unsuffixed name.
	 * For jobId 42, "/dev/mapper/my--vg_job42-root" resolves to group "my-vg" and volume "root"
	 * and becomes "/dev/mapper/my--vg-root". Devices outside /dev/mapper are left unchanged.
	 */
	private void changeVolumeDeviceName( DiskConfigurationProvider diskConfigurationProvider, SourceVolumeInfoLinux sourceVolumes, Log jobLog, String jobId )
	{
		String device = sourceVolumes.getDevice();
		jobLog.info( "Device in changeVolumeDeviceName method: " + device );

		if ( doesDeviceContainMapperDirectory( device ) )
		{
			jobLog.info( "Begin to get the VolumeGroup and logicalVolumename." );
			String volumeGroup = getVolumeNameInDeviceMapper( diskConfigurationProvider, device, jobLog, jobId );
			String logicalVolumeName = getLogicalNameInDeviceMapper( diskConfigurationProvider, device, volumeGroup, jobLog, jobId );
			jobLog.info( "Finish getting the VolumeGroup and logicalVolumename." );

			// If either lookup failed, the device keeps its old path and only a warning is logged.
			if ( volumeGroup == null || logicalVolumeName == null )
			{
				jobLog.warn( "changeVolumeDeviceName: volumeGroup or logicalVolumeName cannot be null." );
				return;
			}

			jobLog.info( "Begin to set Device for sourceVolumes: /dev/mapper/" + lvmEscape( volumeGroup ) + "-" + lvmEscape( logicalVolumeName ) );
			sourceVolumes.setDevice( "/dev/mapper/" + lvmEscape( volumeGroup ) + "-" + lvmEscape( logicalVolumeName ) );
		}
	}

	/**
	 * True when the text between the last slash and the first escaped job suffix equals the
	 * escaped group name. For "/dev/mapper/my--vg_job42-root", jobId 42 and group "my-vg", the
	 * part after the slash up to "_job42" is "my--vg", which equals the escaped name. Null inputs,
	 * no slash or no suffix give false.
	 */
	protected boolean volumeGroupContainsCheck( String device, String jobId, String volumeGroupName )
	{
		if ( device == null || jobId == null || volumeGroupName == null )
			return false;

		int lastIndexOfSlash = device.lastIndexOf( "/" );
		if ( lastIndexOfSlash < 0 )
			return false;

		// here we need to consider :
		// source disks : SCSI(0,0) CentOS2/dev/sda (500GB)
		// |-sda1 CentOS2/dev/sda1 (191MB)
		// `-sda2 System/dev/sda2 (499.6GB)

		// target disks : SCSI(0,1) CentOS201/dev/sda (500GB)
		// ` - sda1 CentOS201/dev/sda1 (500GB)
		// so we need to make sure the '-' be escaped in lv and vg when retrieve the disk info from target.
		int index = device.indexOf( "_job" + lvmEscape( jobId ) );
		if ( index < 0 )
			return false;

		// Rejects an empty group part and a suffix found before the last slash.
		if ( lastIndexOfSlash + 1 >= index )
			return false;

		String vgName = device.substring( lastIndexOfSlash + 1, index );
		if ( vgName != null && vgName.equals( ( lvmEscape( volumeGroupName ) ) ) )
			return true;
		else
			return false;
	}

	/**
	 * Returns the first provider group whose escaped name matches the device path, or null when
	 * none does.
	 */
	private String getVolumeNameInDeviceMapper( DiskConfigurationProvider diskConfigurationProvider, String device, Log jobLog, String jobId )
	{
		List<String> volumeGroupNamesList = diskConfigurationProvider.getVolumeGroupNames( DiskOrigin.CreateOrPreExisting );
		jobLog.info( "Get VolumeGroupNamesList size:" + volumeGroupNamesList.size() );

		// here we used get the first characters of the device to check the volume name as some volume contains "-".
		// source disks : SCSI(0,0) CentOS2/dev/sda (500GB)
		// |-sda1 CentOS2/dev/sda1 (191MB)
		// `-sda2 System/dev/sda2 (499.6GB)

		// target disks : SCSI(0,1) CentOS201/dev/sda (500GB)
		// ` - sda1 CentOS201/dev/sda1 (500GB)

		for ( String volumeGroupName : volumeGroupNamesList )
		{
			if ( volumeGroupContainsCheck( device, jobId, volumeGroupName ) )
				return volumeGroupName;
		}

		jobLog.info( "GetVolumeNameInDeviceMapper fails. Return null. The device is " + device );
		return null;
	}

	/**
	 * True when the text after the first escaped job suffix and one separator character equals the
	 * escaped volume name. For "/dev/mapper/my--vg_job42-root" and jobId 42, the suffix "_job42"
	 * has length 6, and skipping it and the hyphen leaves "root".
	 */
	protected boolean logicalVolumeNameContainsCheck( String device, String jobId, String logicalVolumeName )
	{
		if ( device == null || jobId == null || logicalVolumeName == null )
			return false;

		// This uses the first occurrence of the escaped job suffix, e.g. "_job42", in the device path.
		String jobSuffix = lvmEscape( computeVolumeGroupNameSuffix( jobId ) );
		int indexOfJobId = device.indexOf( jobSuffix );
		if ( indexOfJobId < 0 )
			return false;

		// here we need to consider :
		// source disks : SCSI(0,0) CentOS2/dev/sda (500GB)
		// |-sda1 CentOS2/dev/sda1 (191MB)
		// `-sda2 System/dev/sda2 (499.6GB)

		// target disks : SCSI(0,1) CentOS201/dev/sda (500GB)
		// ` - sda1 CentOS201/dev/sda1 (500GB)
		// so we need to make sure the '-' be escaped in lv and vg when retrieve the disk info from target.
		String lvName = device.substring( indexOfJobId + jobSuffix.length() + 1 );
		if ( lvName != null && lvName.equals( ( lvmEscape( logicalVolumeName ) ) ) )
			return true;
		else
			return false;
	}

	/**
	 * Looks through the volumes the provider lists for the matched group and returns the first
	 * whose escaped name matches the tail of the device path, or null.
	 */
	private String getLogicalNameInDeviceMapper( DiskConfigurationProvider diskConfigurationProvider, String device, String volumeName, Log jobLog, String jobId )
	{
		List<String> logicalVolumeList = diskConfigurationProvider.getLogicalVolumesOfVolumeGroup( volumeName );
		jobLog.info( "Get logicalVolumeList size:" + logicalVolumeList.size() );

		for ( String logicalVolumeName : logicalVolumeList )
		{
			if ( logicalVolumeNameContainsCheck( device, jobId, logicalVolumeName ) )
				return logicalVolumeName;
		}

		jobLog.info( "getLogicalNameInDeviceMapper fails. Return null. The device is " + device + ". The volume group name is " + volumeName );
		return null;
	}

	/**
	 * Matches "/dev/mapper" anywhere in the path, not only as a prefix.
	 */
	private boolean doesDeviceContainMapperDirectory( String device )
	{
		if ( device.contains( "/dev/mapper" ) )
			return true;
		else
			return false;
	}

	/**
	 * Device-mapper joins group and volume with one hyphen, so hyphens inside either name are
	 * doubled: "my-vg" becomes "my--vg".
	 */
	private String lvmEscape( String input )
	{
		return input.replace( "-", "--" );
	}

	/**
	 * Flattens the group's nested logical volume list into names, keeping its order.
	 */
	private List<String> getLogicalVolumeNameList( VolumeGroup volumeGroup )
	{
		List<String> logicalVolumeNameList = Lists.newArrayList();
		for ( LogicalVolume logicalVolume : volumeGroup.getLogicalVolume().getLogicalVolume() )
		{
			logicalVolumeNameList.add( logicalVolume.getLogicalVolumeName() );
		}
		return logicalVolumeNameList;
	}

	// Here we calculate the correct name for the Volume Group after detach (Renamed to include a Job Id).
	// This makes the following assumptions:
	// (1) The current name of the Vg may have a suffix appended - or it may not.
	// (2) The original VG name may have an appended but legitimate suffix such that the app actually renames ... _vg1_job1123_job1234
	// (3) The original Vg name may have a legitimate suffix such that the app does not rename ... _vg1_job1123 to something else
	// (in other words ... if _job1234 is currently appended AND legitimately exists ... then we just append _job1234)
	//
	// The calculated result depends on how the source Vg was named, if/how the source was renamed by the app, and the current name of the
	// VG in the target architecture.
	//
	String appendOrReplaceJobId( String actualVolumeGroupNameNow, String jobId, Set<String> volumeGroupNamesFromSource )
	{
		String vgNameWithoutAppendage = null;
		// A current name equal to a source name was never suffixed, so the suffix is appended to
		// it: sources {"vg1_job1123"}, current "vg1_job1123" and jobId 1234 give
		// "vg1_job1123_job1234".
		if ( volumeGroupNamesFromSource.contains( actualVolumeGroupNameNow ) )
		{
			vgNameWithoutAppendage = actualVolumeGroupNameNow;
		}
		else
		{
			// Otherwise everything from the last "_job" is treated as an earlier suffix: current
			// "vg1_job9" with jobId 1234 gives "vg1_job1234". The stripped result is not checked
			// against the source names.
			int appendageStartIndex = actualVolumeGroupNameNow.lastIndexOf( "_job" );
			// The index must be above zero, so a name without "_job" or starting with it has no
			// base and ends in the exception below.
			if ( appendageStartIndex > 0 )
			{
				vgNameWithoutAppendage = actualVolumeGroupNameNow.substring( 0, appendageStartIndex );
			}
		}
		if ( vgNameWithoutAppendage == null )
		{
			throw new IllegalStateException( "Error finding source volume group name: " + actualVolumeGroupNameNow );
		}
		return appendJobIdToVgName( vgNameWithoutAppendage, jobId );

	}

	/**
	 * Same form as computeVolumeGroupNameSuffix: "data" and "42" give "data_job42".
	 */
	String appendJobIdToVgName( String vgName, String jobId )
	{
		return vgName + "_job" + jobId;
	}
}
