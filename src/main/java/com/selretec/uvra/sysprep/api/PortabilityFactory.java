package com.selretec.uvra.sysprep.api;

import com.selretec.uvra.sysprep.JobCommand;
import com.selretec.uvra.sysprep.actions.PrepareVMForBootingVRALinux;

/**
 * Creates sysprep commands.
 * 
 */
public class PortabilityFactory
{
	private JobContext context;



	public PortabilityFactory(JobContext context)
	{
		this.context = context;
	}



	/**
	 * Returns the appropriate {@link JobCommand} depending on the OS type of the context.
	 * 
	 * @return A complete instance of {@link JobCommand}
	 */
	public JobCommand prepareVmForBooting()
	{
		JobCommand sysPrep;
		// Only LINUX yields a command; any other type is logged, then thrown as a
		// RuntimeException. A null type throws NullPointerException before anything is logged.
		switch (context.getOsInfo().getType())
		{
		case LINUX:
			sysPrep = new PrepareVMForBootingVRALinux(context);
			break;
		default:
			context.getLogger().error("Unknown OS Type " + context.getOsInfo().getType());
			throw new RuntimeException("Unknown OS Type " + context.getOsInfo().getType());
		}

		return sysPrep;
	}

	
	
	/**
	 * Returns a new {@link PrepareVMForBootingVRALinux} for the context.
	 * 
	 * @return A new instance of {@link PrepareVMForBootingVRALinux}
	 */
	public PrepareVMForBootingVRALinux prepapreVm()
	{
		// Always builds the Linux command, whatever the context's OS type.
		return new PrepareVMForBootingVRALinux(context);
	}
}
