/*
 * Prepares a replica Linux system for booting by driving a LinuxSysprepHandler through fixed step
 * sequences, each begun by handing the handler this job's context. doIt first checks that the
 * replica file systems are mounted, and it unmounts them only after all of its edits succeed.
 * rebuildImage mounts them itself and, through finally, unmounts them even when a step fails.
 */
package com.selretec.uvra.sysprep.actions;

import com.selretec.common.utils.SysprepException;
import com.selretec.uvra.sysprep.JobCommand;
import com.selretec.uvra.sysprep.api.JobContext;
import com.selretec.uvra.sysprep.linux.DefaultLinuxSysprepHandler;
import com.selretec.uvra.sysprep.linux.LinuxSysprepHandler;

public class PrepareVMForBootingVRALinux
	implements JobCommand
{
	private JobContext context;
	private LinuxSysprepHandler sysprepHandler;
	
	

	public PrepareVMForBootingVRALinux(JobContext context)
	{
		// Uses the default handler; the two-argument constructor lets another handler be supplied.
		this(context, new DefaultLinuxSysprepHandler());
	}
	
	
	
	public PrepareVMForBootingVRALinux(JobContext context, LinuxSysprepHandler sysprepHandler)
	{
		this.context = context;
		this.sysprepHandler = sysprepHandler;
	}
	

	
	@Override
	public void doIt()
		throws SysprepException
	{
		sysprepHandler.setJobContext(context);
		try
		{
			sysprepHandler.throwIfReplicaFileSystemsAreNotMounted();
			sysprepHandler.createMissingFilesAndDirectories();
			sysprepHandler.updateFstab();
			sysprepHandler.updateNetworkConfig();
			sysprepHandler.updateX11Config();
			sysprepHandler.unmountReplicaFileSystems();
		}
		catch (SysprepException e)
		{
			throw e;
		}
	}
	
	
	public void rebuildImage()
		throws SysprepException
	{
		sysprepHandler.setJobContext(context);
		try
		{
			sysprepHandler.mountReplicaFileSystems();
			sysprepHandler.updateModprobe();
			sysprepHandler.rebuildInitrd();
			sysprepHandler.installBootLoader();
			sysprepHandler.setRunOnceAtReplicaStartup();
		}
		catch (SysprepException e)
		{
			throw e;
		}
		finally
		{
			sysprepHandler.unmountReplicaFileSystems();
		}
	}
}
