package com.selretec.uvra.sysprep;

/**
 * Represents a sysprep job.
 * 
 */
public interface JobCommand
{
	/**
	 * Execute the sysprep job.
	 * 
	 * @throws Exception if the job fails
	 */
	void doIt() throws Exception;

}
