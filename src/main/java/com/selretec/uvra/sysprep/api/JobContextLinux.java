package com.selretec.uvra.sysprep.api;

import com.selretec.common.utils.SourceVolumeInfoLinux;

import java.util.Collections;
import java.util.List;

/**
 * Linux-specific job data. Every field starts null and is filled through the setters.
 */
public class JobContextLinux
{
	private List<SourceVolumeInfoLinux> sourceVolumes;
	private List<ServerNicInfoLinux> nics;
	private String kernelVersion; // e.g. 2.6.32-279.el6.x86_64
	private String initrdImage; // e.g. initramfs-2.6.32-279.el6.x86_64.img
	private List<String> runOnceAtReplicaStartup;
	private String jobMountPoint; // e.g. /mnt/replica
	
	/**
	 * Path to disk which the boot loader was installed on. For example: '/dev/sda' on physical server; '/dev/sdd' on hyper-v
	 */
	private String bootDisk;

	public String getJobMountPoint()
	{
		return jobMountPoint;
	}



	public void setJobMountPoint(String jobMountPoint)
	{
		this.jobMountPoint = jobMountPoint;
	}



	/**
	 * All volumes as they exist on the source. The replica might have a
	 * different view of the disk/partition configuration than the source.
	 * 
	 * @return All volumes as they exist on the source.
	 */
	public List<SourceVolumeInfoLinux> getSourceVolumes()
	{
		// There is no empty-list fallback here, unlike getNics, so setSourceVolumes must be called
		// first. The result is a read-only view of the caller's list, not a copy.
		return Collections.unmodifiableList(sourceVolumes);
	}



	public void setSourceVolumes(List<SourceVolumeInfoLinux> sourceVolumes)
	{
		// The list is stored as given, so later changes made by the caller show through
		// getSourceVolumes.
		this.sourceVolumes = sourceVolumes;
	}



	/**
	 * The source NICs.
	 * 
	 * @return The source NICs.
	 */
	public List<ServerNicInfoLinux> getNics()
	{
		// Unset NICs read as an empty list, never null.
		if (nics == null) return Collections.emptyList();
		return Collections.unmodifiableList(nics);
	}



	public void setNics(List<ServerNicInfoLinux> nics)
	{
		this.nics = nics;
	}



	/**
	 * @param kernelVersion the kernelVersion to set
	 */
	public void setKernelVersion(String kernelVersion)
	{
		this.kernelVersion = kernelVersion;
	}



	/**
	 * @return the kernelVersion
	 */
	public String getKernelVersion()
	{
		return kernelVersion;
	}



	/**
	 * @param initrdImage the initrdImage to set
	 */
	public void setInitrdImage(String initrdImage)
	{
		this.initrdImage = initrdImage;
	}



	/**
	 * @return the initrdImage
	 */
	public String getInitrdImage()
	{
		return initrdImage;
	}



	public List<String> getRunOnceAtReplicaStartup()
	{
		// Unset commands read as an empty list, never null.
		if (runOnceAtReplicaStartup == null) return Collections.emptyList();
		return Collections.unmodifiableList(runOnceAtReplicaStartup);
	}



	public void setRunOnceAtReplicaStartup(List<String> runOnceAtReplicaStartup)
	{
		this.runOnceAtReplicaStartup = runOnceAtReplicaStartup;
	}



	/**
	 * Path to disk which the boot loader was installed on. For example: '/dev/sda' on physical server; '/dev/sdd' on hyper-v
	 */
	public String getBootDisk()
	{
		return bootDisk;
	}

	/**
	 * Path to disk which the boot loader was installed on. For example: '/dev/sda' on physical server; '/dev/sdd' on hyper-v
	 * @see #getBootDisk()
	 */
	public void setBootDisk(String bootDisk)
	{
		// Null or empty values are rejected, but until this setter succeeds getBootDisk returns
		// null.
		if (bootDisk == null || bootDisk.isEmpty())
		{
			throw new IllegalArgumentException("bootDisk");
		}
		this.bootDisk = bootDisk;
	}
}
