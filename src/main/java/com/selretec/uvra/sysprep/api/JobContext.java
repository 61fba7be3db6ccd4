package com.selretec.uvra.sysprep.api;

import com.selretec.common.OsInfo;

import org.apache.commons.logging.Log;

/**
 * Context for a sysprep job run.
 * 
 */
public interface JobContext
{
	/**
	 * Returns the OS type and architecture data.
	 * 
	 * @return the OS type and architecture data
	 */
	OsInfo getOsInfo();
	
	/**
	 * @return The logger to use while executing the job.
	 */
	Log getLogger();
	
	/**
	 * @return Detailed Linux OS type and architecture data.
	 */
	JobContextLinux getContextLinux();
	
	/**
	 * True if the command is called from a V2V flow.
	 * 
	 * @return true for a V2V flow
	 */
	boolean isV2V();
}
