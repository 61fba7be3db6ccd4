package com.selretec.job.scripting;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;

/**
 * This interface describes the behavior followed by an object used to manage 
 * failback and failfover scripts used in response to a mirror event.
 * 
 *
 */
public interface IJobEventScripts {
	
	/**
	 * Executes a script; either before or after a mirror event occurs; note that the 
	 *   argument scriptJobEventType is one of PRE_FAILOVER, POST_FAILOVER, PRE_FAILBACK, POST_FAILBACK
	 *   or SOURCE_POST_FAILBACK
	 *   
	 * @param scriptJobEventType - an enumeration; one of PRE_FAILOVER, POST_FAILOVER, PRE_FAILBACK, POST_FAILBACK
	 *   or SOURCE_POST_FAILBACK
	 * @return Returns an integer; the value returned as an exit code from the execution of the script (or command)
	 */
	public int execute(JobEventScripts.JobEventScriptType scriptJobEventType);
	
	/**
	 * Returns the file that staged scripts are appended to. JobEventScripts builds it as the
	 * run-once directory plus "/run-once.conf", e.g. "/etc/DT/run-once.conf".
	 */
	public String getFullRunOnceConfPath();
	/**
	 * The id this object was initialised with. JobEventScripts stores "noId" when given null or
	 * empty, and every saved file name is built from it.
	 */
	public String getJobId();
	/**
	 * Directory holding the saved scripts, argument files and output files. JobEventScripts falls
	 * back to "/opt/dbtk/var/lib" when given null or empty.
	 */
	public String getScriptSaveDir();
	
	/**
	 * If this method is called as part of a constructor, the arguments are passed in from the constructor
	 * and this method is not generally used by other objects; it mostly can be used to re-initialize this object
	 * 
	 * @param jobId - a String representing the job id used to uniquely identify a mirror job
	 * @param scriptSaveDir - a String representing a Linux directory path where scripts should be saved for future use
	 * @param runOnceDir - a String representing the Linux run-once.conf directory path
	 * @param createOptions - a CreateOptions object as described in the Double-Take .Net SDK 
	 */
	public void init(String jobId, String scriptSaveDir, String runOnceDir, CreateOptions createOptions, Log log, boolean testMode);
	
	/**
	 * A method that is meant for debugging and test purposes
	 * 
	 * @return True if in test mode and false if not in test mode
	 */
	public boolean isTestMode();
	
	/**
	 * Saves all scripts and their arguments into files located in the directory indicated by the attribute scriptSaveDir
	 * 
	 */
	public void saveAllScripts();
	/**
	 * Stages a failover script for execution on restart; reads in the script's arguments
	 *  and writes the script path with them to the run-once.conf file 
	 *  
	 * @return Returns nothing
	 */	
	public void stageScriptForRunOnceOnRestart(JobEventScripts.JobEventScriptType scriptJobEventType);
	
}
