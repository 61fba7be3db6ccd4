package com.selretec.uvra.sysprep.api;

import com.selretec.common.OsInfo;
import com.selretec.utils.logging.LoggingManager;

import org.apache.commons.logging.Log;

public class JobContextImpl
	implements JobContext
{
	private OsInfo osInfo;
	private Log logger;
	private JobContextLinux contextLinux;
	/**
	 * Stays false until setV2V is called.
	 */
	private boolean v2v;



	/**
	 * Instances are created via the static factory methods.
	 */
	private JobContextImpl()
	{
	}
	
	
	
	/**
	 * Builds a Linux context with the given architecture and empty Linux details; the logger is
	 * unset and V2V is false.
	 */
	public static JobContextImpl newLinuxContext(OsInfo.OsArch arch)
	{
		JobContextImpl linux = new JobContextImpl();
		linux.osInfo = new OsInfo();
		linux.osInfo.setType(OsInfo.OsType.LINUX);
		linux.osInfo.setArch(arch);
		linux.contextLinux = new JobContextLinux();
		return linux;
	}
	
	
	
	/**
	 * Same as the other factory, but the architecture is left unset on the OsInfo.
	 */
	public static JobContextImpl newLinuxContext()
	{
		JobContextImpl linux = new JobContextImpl();
		linux.osInfo = new OsInfo();
		linux.osInfo.setType(OsInfo.OsType.LINUX);
		linux.contextLinux = new JobContextLinux();
		return linux;
	}
	
	
	
	/**
	 * Returns the OS type and architecture data.
	 * 
	 * @return the OS type and architecture data
	 */
	@Override
	public OsInfo getOsInfo()
	{
		return osInfo;
	}
	


	/**
	 * @return The {@link Log} instance associated with this execution context.
	 */
	@Override
	public Log getLogger()
	{
		// Falls back to the class-level static logger when setLogger was never called or was given
		// null.
		if (logger == null)
		{
			return LoggingManager.getStaticLogger(JobContextImpl.class);
		}
		return logger;
	}



	/**
	 * @return Detailed Linux OS type data.
	 */
	@Override
	public JobContextLinux getContextLinux()
	{
		return contextLinux;
	}

	
	
	@Override
	public boolean isV2V()
	{
		return v2v;
	}



	public void setV2V(boolean v2v)
	{
		this.v2v = v2v;
	}



	/**
	 * @param logger the logger to set
	 */
	public void setLogger(Log logger)
	{
		this.logger = logger;
	}

}
