package com.selretec.job.scripting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverScriptConfiguration;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;

/**
 * This class represents an object used to manage failback and failfover scripts used in 
 *   response to mirror events.
 * 
 *
 */
public class JobEventScripts  implements IJobEventScripts {
	
	/*
	 *  JobEventScriptType is an enumeration that represents the different kinds of 
	 *    scripts that are fired in response to or before mirror events
	 */
	public enum JobEventScriptType {
		/**
		 * saveAllScripts walks values() in this declaration order, so this is also the order in
		 * which script files are written.
		 */
		POST_FAILBACK, POST_FAILOVER, PRE_FAILBACK, PRE_FAILOVER, SOURCE_POST_FAILBACK	
	}
	
	// if VERBOSE is true the log method 'logVerbose' will append to the log
	private static boolean VERBOSE = true;

	/*
	 * Static attributes;
	 * 
	 * jobEventScriptsMap is a map that contains JobEventScripts objects 
	 *   key: jobId - the ID of the job (e.g. jobId) to which the scripts in a 
	 *   JobEventScripts object are being managed
	 *   value: a JobEventScripts object
	 *   
	 * stagedMap - key: the type of JobEventScriptType you are processing
	 *   examples: POST_FAILBACK, POST_FAILOVER, PRE_FAILBACK, PRE_FAILOVER, SOURCE_POST_FAILBACK;
	 *   value: a boolean indicating an attempt has been made to stage the respective scriptType
	 *   
	 * executedMap - key: the type of JobEventScriptType you are processing 
	 *   examples: POST_FAILBACK, POST_FAILOVER, PRE_FAILBACK, PRE_FAILOVER, SOURCE_POST_FAILBACK
	 *   value: a boolean indicating an attempt has been made to run the respective scriptType
	 */
	static Map<String, JobEventScripts> jobEventScriptsMap = new HashMap<String, JobEventScripts>();
	
	static Map<JobEventScripts.JobEventScriptType, Boolean> stagedMap = new HashMap<JobEventScripts.JobEventScriptType, Boolean>();
	
	static Map<JobEventScripts.JobEventScriptType, Boolean> executedMap = new HashMap<JobEventScripts.JobEventScriptType, Boolean>();

	/*
	 * Instance attributes;
	 * 
	 * testMode is the mode in which the software is running; true if a test mode; false 
	 *   if a production mode
	 *   
	 * postFailoverStaged indicates whether a POST_FAILOVER script has been staged
	 *   
	 * preFailoverExecuted indicates whether a PRE_FAILOVER script has been executed
	 * 
	 * log is an object used to log events; it is created in the calling program 
	 *   and passed into methods that need it as an argument
	 * 
	 * jobId is a String; the ID of the job (e.g. jobId) to which the scripts in a 
	 *   JobEventScripts object are being managed
	 *   
	 * argsFilenameMap is a map; the key is one of the JobEventScriptType enumerations; the 
	 *   values of the map are the full filenames to the respective arguments file for each 
	 *   JobEventScriptType enumeration 
	 *   
	 * argsMap is a map; the key is JobEventScriptType that identifies the type of script; 
	 *   the String value represents the script's arguments; these arguments are located in 
	 *   a file which is located at the respective value of the argsFilenameMap map
	 *   
	 * createOptions is an object represents the data and structure as described in the 
	 *   Double-Take .Net SDK
	 *   
	 * running directory for build environment: "c:/etc/DT"
	 * running directory for preferred Linux install: "/etc/DT" 
	 * runOnceDir's value governed by setRunOnceDir(String runOnceDir) method
	 * 
	 * scriptSaveDir is the Linux directory where scripts and their arguments can be 
	 *   saved for future use
	 * scriptSaveDir's value governed by setScriptSaveDir(String dir) method
	 * 
	 * scriptsFilenameMap - key: JobEventScriptType that identifies the type of script; the map's 
	 *   String value represents the full path to the file where the script is stored for future use
	 *   
	 * scriptsMap - key: JobEventScriptType that identifies the type of script; the map's String 
	 *   value represents the actual script that will be run when the respective JobEventScriptType 
	 *   event fires;
	 *   note: this map is initialized when the method init() is called; the scripts located in 
	 *   the map at init or subsequent calls of init() are then run when respective 
	 *   JobEventScriptType events occur
	 *   
	 * defaultScript uses a Linux command that lists contents of directory at path "/opt/dbtk/var/lib"
	 *   
	 */
	Map<JobEventScripts.JobEventScriptType, String> argsFilenameMap;
	/**
	 * These maps are null until init runs, and the no-argument constructor leaves them null. So
	 * init must be called before execute, saveAllScripts or stageScriptForRunOnceOnRestart. After
	 * init each map holds an entry for every JobEventScriptType.
	 */
	Map<JobEventScripts.JobEventScriptType, String> argsMap;
	CreateOptions createOptions = null;
	Map<JobEventScripts.JobEventScriptType, String> scriptsFilenameMap;
	Map<JobEventScripts.JobEventScriptType, String> scriptsMap;
	
	boolean testMode = false;
	/**
	 * Once-only guards per instance: POST_FAILOVER is staged at most once and PRE_FAILOVER is run
	 * at most once. init does not reset them, so re-initialising the same object keeps both flags.
	 */
	boolean postFailoverStaged = false;
	boolean preFailoverExecuted = false;
	Log log = null;
	/**
	 * The setters substitute these values for null or empty arguments. defaultScript is only used
	 * as the test-mode SOURCE_POST_FAILBACK script.
	 */
	String jobId = "0", scriptSaveDir = "/opt/dbtk/var/lib", runOnceDir = "/etc/DT",
			defaultScript = "ls /opt/dbtk/var/lib > /opt/dbtk/var/lib/DefaultScript.OUT";
	
	/**
	 * A constructor.
	 */
	public JobEventScripts() {
	}

	/**
	 * A constructor that initializes.
	 * 
	 * @param jobId - a String representing the job id used to uniquely identify a mirror job
	 * @param scriptSaveDir - a String representing a Linux directory path where scripts should be saved for future use
	 * @param runOnceDir - a String representing the Linux run-once.conf directory path
	 * @param createOptions - a CreateOptions object as described in the Double-Take .Net SDK 
	 * @param log - a log object (implemented as an interface)
	 * @param testMode - a boolean indicating whether you are in test mode
	 */
	public JobEventScripts(String jobId, String scriptSaveDir, String runOnceDir, 
			CreateOptions createOptions, Log log, boolean testMode) {
		// init also registers this object in jobEventScriptsMap, so getInstanceByJobId can find
		// it.
		init(jobId, scriptSaveDir, runOnceDir, createOptions, log, testMode);
	}
	
	/**
	 * Executes a command, especially a script, on request.
	 *  examples are: POST_FAILBACK, PRE_FAILOVER, etc.
	 */	
	@Override
	public int execute(JobEventScripts.JobEventScriptType scriptType) {
		String scriptAsString = scriptsMap.get(scriptType);
		// Returns 1 without starting a process when the type has no script. Outside test mode that
		// is every type whenever the CreateOptions carry no script configuration.
		if ((scriptAsString == null) || scriptAsString.isEmpty()) {
			return 1;		
		}
		else if ((scriptType == JobEventScriptType.PRE_FAILOVER) && preFailoverExecuted) {
			return 0;
		}
		else {
			// Runs the saved file rather than the script text in scriptsMap, so saveAllScripts
			// must have written it first. SystemCommand splits this string on whitespace, so a
			// path containing spaces becomes several words.
			String scriptFullPathFilename = scriptsFilenameMap.get(scriptType);
			String commandAsString = "bash "+scriptFullPathFilename;
			// The argument string is split on whitespace too; shell quoting in it is not honoured.
			String argsAsString = argsMap.get(scriptType);
			ISystemCommand systemCommand = new SystemCommand(commandAsString, argsAsString, log);
			systemCommand.execute();
			// Set after any run, whatever the exit code, so a failing PRE_FAILOVER script is not
			// retried by this instance.
			if (scriptType == JobEventScriptType.PRE_FAILOVER)
				preFailoverExecuted = true;
			return systemCommand.getCommandExitCode();
		}
	}
	
	@Override
	public String getFullRunOnceConfPath() {
		return runOnceDir+"/run-once.conf";
	}
	
	@Override
	public String getJobId() {
		return jobId;
	}

	@Override
	public String getScriptSaveDir() {
		return scriptSaveDir;
	}

	@Override
	public void init(String jobId, String scriptSaveDir, String runOnceDir, CreateOptions createOptions, Log log, boolean testMode) {
		// Registration happens before setJobId, so the map key is the id exactly as passed in,
		// null or empty included, not "noId". A second init with the same id replaces the earlier
		// object.
		jobEventScriptsMap.put(jobId, this);
		setJobId(jobId);
		setScriptSaveDir(scriptSaveDir);
		setRunOnceDir(runOnceDir);
		setTestMode(testMode);
		// Must come last, because the script getters read testMode and the file names are built
		// from jobId and scriptSaveDir. A job id that would leave scriptSaveDir throws
		// IllegalArgumentException here, after the object is already registered.
		initOptions(createOptions, log);
	}
	
	@Override
	public boolean isTestMode() {
		return testMode;
	}
	
	/**
	 * Saves all scripts and their arguments into files located in the directory indicated by the attribute scriptSaveDir
	 * 
	 */
	@Override
	public void saveAllScripts() {
		// Types whose script is null or empty are skipped by saveScriptAndArgs, leaving no files
		// for them.
		for (JobEventScriptType scriptType : JobEventScriptType.values())
			saveScript(scriptType);
	}
	
	/**
	 * Stages a failover script for execution on restart; reads in the script's arguments
	 *   and writes the script path with them to the run-once.conf file 
	 *  
	 * @return Returns nothing
	 */	
	@Override
	public void stageScriptForRunOnceOnRestart(JobEventScriptType scriptType) {
		String scriptPath = scriptsFilenameMap.get(scriptType);
		if ((scriptPath != null) && !scriptPath.isEmpty()) {
			if ((scriptType == JobEventScriptType.POST_FAILOVER) && postFailoverStaged) {
				return;
			}
			String scriptArgsPath = argsFilenameMap.get(scriptType);
			try {
				String line;
				File scriptFile = new File(scriptPath);
				// An entry is written only when both the script file and its args file exist, so
				// saveAllScripts must run first for anything to reach run-once.conf.
				if (scriptFile.exists() && !scriptFile.isDirectory()) { 	
					// Both files are opened in append mode, which keeps earlier entries. Each
					// entry goes to run-once.conf and is also copied to run-once.conf.verify
					// beside it.
					BufferedWriter confWriter = new BufferedWriter(new FileWriter(getFullRunOnceConfPath(), true));
					BufferedWriter confWriterVerify = new BufferedWriter(new FileWriter(getFullRunOnceConfPath()+".verify", true));
					String argsAsString = " ";
					File scriptArgsFile = new File(scriptArgsPath);
					if (scriptArgsFile.exists() && !scriptArgsFile.isDirectory()) { 
						Scanner argsScanner = new Scanner(new File(scriptArgsPath));
						// The "\\Z" delimiter reads the whole args file, line breaks included, as
						// one token. An empty args file makes next() throw, which surfaces as the
						// RuntimeException below.
						argsAsString = argsScanner.useDelimiter("\\Z").next();
						argsScanner.close();
						// For example, scriptPath "/opt/dbtk/var/lib/post-failover-job1.sh" with
						// args "-v" gives the entry "/opt/dbtk/var/lib/post-failover-job1.sh -v"
						// plus a newline.
						line = scriptPath+" "+argsAsString+"\n";
						logVerbose("Writng an entry into "+getFullRunOnceConfPath()+": "+line);
						confWriter.write(line);
						confWriter.flush();
						confWriter.close();
						confWriterVerify.write(line);
						confWriterVerify.flush();
						confWriterVerify.close();
					}
				}
				// Set whenever no exception occurred, including when a missing file meant nothing
				// was written. Later POST_FAILOVER calls on this instance then write nothing.
				if (scriptType == JobEventScriptType.POST_FAILOVER)
					postFailoverStaged = true;
			} catch (Throwable thr) {
				String msg = "configurePostFailoverScript() failed: "+thr.getMessage();
				if (log != null)
					log.warn(msg);
				// Every failure, checked or not, is rethrown unchecked, keeping only its message.
				throw new RuntimeException(msg);
			}	
		}
	}
	
	private String getDefaultScript() {
		return defaultScript;
	}

	/**
	 * Walks the option chain one link at a time. A null at any link makes the getters below fall
	 * back to their test-mode or empty values.
	 */
	private FailoverScriptConfiguration getFailoverScriptConfiguration() {
		if ((createOptions != null)
			&&(createOptions.getJobOptions() != null)
			&&(createOptions.getJobOptions().getCoreMonitorOptions() != null)
			&&(createOptions.getJobOptions().getCoreMonitorOptions().getMonitorConfiguration() != null)
			&&(createOptions.getJobOptions().getCoreMonitorOptions().getMonitorConfiguration().getScripts() != null))
			return createOptions.getJobOptions().getCoreMonitorOptions().getMonitorConfiguration().getScripts();
		else
			return null;
	}
	
	/**
	 * Precedence for every script getter: the configured value comes first and is used as is, even
	 * if null or empty. Otherwise a fixed test-mode command is used, otherwise "", which means no
	 * script for this type.
	 */
	private String getPostFailbackScript() {
		if (getFailoverScriptConfiguration() != null)
			return getFailoverScriptConfiguration().getPostFailbackScript();
		else if (isTestMode())
			return "ls /opt/dbtk/var/lib > /opt/dbtk/var/lib/POST-FAILBACK.OUT";
		else
			return "";
	}

	/**
	 * Fallback args redirect to an output file named from the job id. For example, job "job1" with
	 * the default directory gives " > /opt/dbtk/var/lib/post-failback-job1.out".
	 */
	private String getPostFailbackScriptArgs() {
		if (getFailoverScriptConfiguration() != null)
			return getFailoverScriptConfiguration().getPostFailbackScriptArgs();
		else
			return " > "+getScriptSaveFilename("post-failback-", ".out");
	}

	private String getPostFailoverScript() {
		if (getFailoverScriptConfiguration() != null)
			return getFailoverScriptConfiguration().getPostFailoverScript();
		else if (isTestMode())
			return "touch /opt/dbtk/var/lib/POST-fAILOVER.OUT";
		else
			return "";
	}

	/**
	 * Test mode is checked before the configuration here, unlike in the other args getters, so in
	 * test mode configured POST_FAILOVER args are never used.
	 */
	private String getPostFailoverScriptArgs() {
		if (isTestMode())
			return " ";
		else if (getFailoverScriptConfiguration() != null)
			return getFailoverScriptConfiguration().getPostFailoverScriptArgs();
		else
			return " ";
	}

	private String getPreFailbackScript() {
		if (getFailoverScriptConfiguration() != null)
			return getFailoverScriptConfiguration().getPreFailbackScript();
		else if (isTestMode())
			return "ls /opt/dbtk/var/lib > /opt/dbtk/var/lib/PRE-FAILBACK.OUT";
		else
			return "";
	}
	
	private String getPreFailbackScriptArgs() {
		if (getFailoverScriptConfiguration() != null)
			return getFailoverScriptConfiguration().getPreFailbackScriptArgs();
		else
			return " > "+getScriptSaveFilename("pre-failback-", ".out");
	}

	private String getPreFailoverScript() {
		if (getFailoverScriptConfiguration() != null)
			return getFailoverScriptConfiguration().getPreFailoverScript();
		else if (isTestMode())
			return "ls /opt/dbtk/var/lib > /opt/dbtk/var/lib/PRE-fAILOVER.OUT";
		else
			return "";
	}

	private String getPreFailoverScriptArgs() {
		if (getFailoverScriptConfiguration() != null)
			return getFailoverScriptConfiguration().getPreFailoverScriptArgs();
		else
			return " > "+getScriptSaveFilename("pre-failover-", ".out");
	}

	private String getScriptSaveFilename(String prefix, String suffix) {
		// Builds scriptSaveDir + "/" + prefix + jobId + suffix, e.g.
		// "/opt/dbtk/var/lib/pre-failover-job1.sh".
		String filename = prefix+getJobId()+suffix;
		Path baseDir = Paths.get(getScriptSaveDir()).toAbsolutePath().normalize();
		Path filePath = baseDir.resolve(filename).normalize();
		// The normalized file must sit directly in scriptSaveDir. A job id such as "a/b" would put
		// it under a "pre-failover-a" subdirectory, so it is rejected.
		if (!baseDir.equals(filePath.getParent()))
			throw new IllegalArgumentException("Invalid job id: "+getJobId());
		// The returned path uses scriptSaveDir as given, not its normalized absolute form, so a
		// relative directory stays relative.
		return getScriptSaveDir()+"/"+filename;
	}
	
	private String getRunOnceDir() {
		return runOnceDir;
	}

	private String getScript(JobEventScripts.JobEventScriptType scriptType) {
		if ((scriptsMap != null) && !scriptsMap.isEmpty())
			return scriptsMap.get(scriptType);
		else
			return null;
	}
	
	private String getScriptArgs(JobEventScripts.JobEventScriptType scriptType) {
		if ((argsMap != null) && !argsMap.isEmpty())
			return argsMap.get(scriptType);
		else
			return null;
	}
	
	/**
	 * In test mode without configuration, this type runs defaultScript.
	 */
	private String getSourcePostFailbackScript() {
		if (getFailoverScriptConfiguration() != null)
			return getFailoverScriptConfiguration().getSourcePostFailbackScript();
		else if (isTestMode())
			return getDefaultScript();
		else
			return "";
	}
	
	private String getSourcePostFailbackScriptArgs() {
		if (getFailoverScriptConfiguration() != null)
			return getFailoverScriptConfiguration().getSourcePostFailbackScriptArgs();
		else
			return " > "+getScriptSaveFilename("source-post-failback-", ".out");
	}
	
	/**
	 * Initializes the scripts found in the scriptsMap, along with their arguments and 
	 *   corresponding filenames.
	 *   
	 * @return Returns nothing
	 */	
	private void initOptions(CreateOptions createOptions, Log log) {
		this.createOptions = createOptions;
		this.log = log;
		logVerbose("scripts: init...");
		// New maps are created on every init, so re-initialising discards the previous scripts and
		// paths.
		scriptsMap = new HashMap<JobEventScripts.JobEventScriptType, String>();
		argsMap = new HashMap<JobEventScripts.JobEventScriptType, String>();
		scriptsFilenameMap = new HashMap<JobEventScripts.JobEventScriptType, String>();
		argsFilenameMap = new HashMap<JobEventScripts.JobEventScriptType, String>();
		// Each type gets all four entries: script and args come from the getters above, and both
		// file names are built from the job id.
		scriptsMap.put(JobEventScriptType.POST_FAILBACK, getPostFailbackScript());
		argsMap.put(JobEventScriptType.POST_FAILBACK, getPostFailbackScriptArgs());
		scriptsFilenameMap.put(JobEventScriptType.POST_FAILBACK, getScriptSaveFilename("post-failback-", ".sh"));
		argsFilenameMap.put(JobEventScriptType.POST_FAILBACK, getScriptSaveFilename("post-failback-", ".args"));
		scriptsMap.put(JobEventScriptType.POST_FAILOVER, getPostFailoverScript());
		argsMap.put(JobEventScriptType.POST_FAILOVER, getPostFailoverScriptArgs());
		scriptsFilenameMap.put(JobEventScriptType.POST_FAILOVER, getScriptSaveFilename("post-failover-", ".sh"));
		argsFilenameMap.put(JobEventScriptType.POST_FAILOVER, getScriptSaveFilename("post-failover-", ".args"));
		scriptsMap.put(JobEventScriptType.PRE_FAILBACK, getPreFailbackScript());
		argsMap.put(JobEventScriptType.PRE_FAILBACK, getPreFailbackScriptArgs());
		scriptsFilenameMap.put(JobEventScriptType.PRE_FAILBACK, getScriptSaveFilename("pre-failback-", ".sh"));
		argsFilenameMap.put(JobEventScriptType.PRE_FAILBACK, getScriptSaveFilename("pre-failback-", ".args"));
		scriptsMap.put(JobEventScriptType.PRE_FAILOVER, getPreFailoverScript());
		argsMap.put(JobEventScriptType.PRE_FAILOVER, getPreFailoverScriptArgs());
		scriptsFilenameMap.put(JobEventScriptType.PRE_FAILOVER, getScriptSaveFilename("pre-failover-", ".sh"));
		argsFilenameMap.put(JobEventScriptType.PRE_FAILOVER, getScriptSaveFilename("pre-failover-", ".args"));
		scriptsMap.put(JobEventScriptType.SOURCE_POST_FAILBACK, getSourcePostFailbackScript());
		argsMap.put(JobEventScriptType.SOURCE_POST_FAILBACK, getSourcePostFailbackScriptArgs());
		scriptsFilenameMap.put(JobEventScriptType.SOURCE_POST_FAILBACK, getScriptSaveFilename("source-post-failback-", ".sh"));
		argsFilenameMap.put(JobEventScriptType.SOURCE_POST_FAILBACK, getScriptSaveFilename("source-post-failback-", ".args"));
	}
	
	/**
	 * A logging facility.
	 */
	private void logVerbose(String msg) {
		if (VERBOSE) {
			// Without a log, messages go to standard output.
			if (log != null)
				log.info(msg);
			else 
				System.out.println(msg);
		}
	}
	
	private void saveScript(JobEventScripts.JobEventScriptType scriptType) {
		String scriptAsString = scriptsMap.get(scriptType);
		String scriptPath = scriptsFilenameMap.get(scriptType);
		String scriptArgsAsString = argsMap.get(scriptType);
		String scriptArgsPath = argsFilenameMap.get(scriptType);
		saveScriptAndArgs(scriptAsString, scriptPath, scriptArgsAsString, scriptArgsPath);
	}
	
	/**
	 * Saves a script and its arguments to files for later use and makes the script executable.
	 */
	private void saveScriptAndArgs(String scriptAsString, String scriptPath, String scriptArgsAsString, String scriptArgsPath) {
		// A null or empty script writes neither file, so staging later finds no file for that
		// type.
		if ((scriptAsString != null) && !scriptAsString.isEmpty()) {
			logVerbose("Saving script to "+scriptPath);
			logVerbose("Saving script args to "+scriptArgsPath);
			try {
				// false overwrites any earlier file of the same name.
				BufferedWriter scriptWriter = new BufferedWriter(new FileWriter(scriptPath, false));
				scriptWriter.write(scriptAsString);
				scriptWriter.flush();
				scriptWriter.close();
				// chmod runs as its own process once the script file is closed; its exit code is
				// not checked.
				SystemCommand makeExecutableCommand = new SystemCommand("chmod +x "+scriptPath, " ", log);
				makeExecutableCommand.execute();
				BufferedWriter scriptArgsWriter = new BufferedWriter(new FileWriter(scriptArgsPath, false));
				// Null args are saved as a single space, so the file is not empty in that case. An
				// empty string still gives an empty file.
				if (scriptArgsAsString == null)
					scriptArgsAsString = " ";
				scriptArgsWriter.write(scriptArgsAsString);
				scriptArgsWriter.flush();
				scriptArgsWriter.close();
			} catch (Throwable thr) {
				String msg = "saveScriptAndArgs() failed: \n"+thr.getMessage();
				logVerbose(msg);
				throw new RuntimeException(msg);
			}	
		}
	}
	
	/**
	 * Sets the job id affiliated with an instance of a JobEventScripts object.
	 * 
	 *  @param jobId - a String representing the job id
	 */
	private void setJobId(String jobId) {
		if ((jobId == null) || jobId.isEmpty())
			jobId = "noId";
		this.jobId = jobId;
	}
	
	/**
	 * Sets the Linux directory where run-once.conf is found.
	 * 
	 *  @param runOnceDir - a String representing the Linux run-once.conf directory path
	 */
	private void setRunOnceDir(String runOnceDir) {
		if ((runOnceDir == null) || runOnceDir.isEmpty())
			runOnceDir = "/etc/DT";
		this.runOnceDir = runOnceDir;
	}
	
	/**
	 * Sets the  Linux directory where scripts may be saved.
	 * 
	 *  @param scriptSaveDir - a String representing the Linux directory path where scripts can 
	 *    be saved for later use
	 */
	private void setScriptSaveDir(String scriptSaveDir) {
		if ((scriptSaveDir == null) || scriptSaveDir.isEmpty())
			scriptSaveDir = "/opt/dbtk/var/lib";
		this.scriptSaveDir = scriptSaveDir;
	}
	
	private void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}
	
	// Static methods
	public static JobEventScripts getInstanceByJobId(String jobId) {
		return jobEventScriptsMap.get(jobId);
	}
	
	/**
	 * A testing facility.
	 */
	public static void main(String[] args) {
		String jobId = "myJob";
		String scriptSaveDir = "c:/opt/dbtk/var/lib";
		String runOnceDir = "c:/etc/DT";
		CreateOptions createOptions = null;
		Log log = null;
		boolean testMode = true;
		IJobEventScripts jobEventScripts = new JobEventScripts(jobId, scriptSaveDir, runOnceDir, createOptions, log, testMode);
		jobEventScripts.saveAllScripts();
		jobEventScripts.stageScriptForRunOnceOnRestart(JobEventScriptType.POST_FAILOVER);
		jobEventScripts.execute(JobEventScripts.JobEventScriptType.POST_FAILOVER);
		try {
			Runtime.getRuntime().exec("bash -c 'C:/etc/DT/test.sh'");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
