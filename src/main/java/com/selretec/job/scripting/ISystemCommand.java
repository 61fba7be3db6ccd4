package com.selretec.job.scripting;

public interface ISystemCommand {
	
	/**
	 * Runs a command (or program)
	 * 
	 * @return Returns an integer; the value returned as an exit code from the execution of the command
	 */	
	public int execute();
	
	/**
	 * The whitespace-split command followed by its arguments, in the order they are started.
	 */
	public String[] getCommandArray();
	
	public String getCommandErrorOutputAsString();	

	/**
	 * Exit code recorded by the last call to execute.
	 */
	public int getCommandExitCode();
	
	/**
	 * Get the standard output of the command (or program)
	 * 
	 * @return Returns a String; represents the standard output of the command
	 */	
	public String getCommandOutputAsString();
	
}
