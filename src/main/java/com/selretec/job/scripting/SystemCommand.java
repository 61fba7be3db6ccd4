package com.selretec.job.scripting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.Log;

/**
 * Runs a command through ProcessBuilder with no shell in between. The command string and the
 * argument string are each split on whitespace and joined into one argument vector.
 */
public class SystemCommand implements ISystemCommand {

	// if VERBOSE is true the log method 'logVerbose' will append to the log; messages also go to the system out stream
	private static boolean VERBOSE = true;
	protected Log log;
	protected String[] commandArray;
	protected Process process;
	protected BufferedReader stdInputToProcessFromCommand;
	protected String commandOutputAsString = "";
	protected BufferedReader stdErrorToProcessFromComand;
	protected String commandErrorOutputAsString = "";
	protected int commandExitCode;

	/**
	 * A constructor.
	 * 
	 * @param cmdAsString
	 *            - a String representation of the command to run
	 * @param argsAsString
	 *            - a String representation of the arguments accompanying the
	 *            command to run, if any
	 * @param log
	 *            - an object of type Log (implemented as an interface); see
	 *            javadocs for Log interface
	 */
	public SystemCommand(String cmdAsString, String argsAsString, Log log) {
		List<String> commandList = new ArrayList<String>();
		this.log = log;
		StringTokenizer cmdTokenizer = new StringTokenizer(cmdAsString);
		// argsAsString must not be null, since StringTokenizer throws NullPointerException on
		// null; callers pass " " for no arguments.
		StringTokenizer argsTokenizer = new StringTokenizer(argsAsString);
		String cmdToken, argsToken;
		logVerbose("\nSystemCommand: " + cmdAsString + " " + argsAsString);
		// For example, "bash -c /x/a.sh" with " -v" gives ["bash", "-c", "/x/a.sh", "-v"]. Quotes
		// are kept as ordinary characters.
		while (cmdTokenizer.hasMoreTokens()) {
			cmdToken = cmdTokenizer.nextToken();
			logVerbose(cmdToken);
			commandList.add(cmdToken);
		}
		while (argsTokenizer.hasMoreTokens()) {
			argsToken = argsTokenizer.nextToken();
			logVerbose(argsToken);
			commandList.add(argsToken);
		}
		commandArray = new String[commandList.size()];
		commandArray = commandList.toArray(commandArray);
		logVerbose("\ncommandArray elements:");
		for (String commandElement : commandArray) {
			logVerbose(commandElement);
		}
	}

	/**
	 * Runs the desired command
	 */
	@Override
	public int execute() {
		try {
			String str;
			ProcessBuilder processBuilder = new ProcessBuilder(commandArray);
			process = processBuilder.start();
			stdInputToProcessFromCommand = new BufferedReader(new InputStreamReader(process.getInputStream()));
			stdErrorToProcessFromComand = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			// Standard error is drained while standard output is read, so a command that fills
			// the error pipe first does not block on it.
			final BufferedReader stdError = stdErrorToProcessFromComand;
			FutureTask<List<String>> errorLines = new FutureTask<List<String>>(new Callable<List<String>>() {
				@Override
				public List<String> call() throws IOException {
					List<String> lines = new ArrayList<String>();
					String line;
					while ((line = stdError.readLine()) != null) {
						lines.add(line);
					}
					return lines;
				}
			});
			new Thread(errorLines).start();
			logVerbose("\nHere is the standard output of the command (if any):\n");
			while ((str = stdInputToProcessFromCommand.readLine()) != null) {
				// Each line is stored with a trailing "\n", so any captured output ends in a
				// newline.
				commandOutputAsString = commandOutputAsString + str + "\n";
				logVerbose(str);
			}
			logVerbose("\nHere is the standard error of the command (if any):\n");
			for (String line : errorLines.get()) {
				commandErrorOutputAsString = commandErrorOutputAsString + line + "\n";
				logVerbose(line);
			}
			// Waits for the process to end before reading its exit value, because exitValue throws
			// while the process is still running.
			process.waitFor();
			process.destroy();
			commandExitCode = process.exitValue();
			logVerbose("Exit Status : " + process.exitValue() + "\n");
		} catch (Exception e) {
			// A command that cannot be started or read fails with its cause.
			throw new RuntimeException("SystemCommand failed: " + e.getMessage(), e);
		}
		return process.exitValue();
	}

	@Override
	public String[] getCommandArray() {
		return commandArray;
	}

	@Override
	public String getCommandErrorOutputAsString() {
		return commandErrorOutputAsString;
	}

	@Override
	public int getCommandExitCode() {
		return commandExitCode;
	}

	@Override
	public String getCommandOutputAsString() {
		return commandOutputAsString;
	}

	private void logVerbose(String msg) {
		if (VERBOSE) {
			if (log != null) {
				log.info(msg);
				// When a log is present, each message goes to both the log and standard output.
				System.out.println(msg);
			} else
				System.out.println(msg);
		}
	}

	/**
	 * A testing facility.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		// test this method on Linux as follows:
		// cd /opt/dbtk/var/lib;
		//     touch runme.sh;
		//     cat > runme.sh << DONE
		//     #!/bin/bash
		//     env > /opt/dbtk/var/lib/env.out
		//     pid=\$\$
		//     echo \$pid > /opt/dbtk/var/lib/run.out
		//     ls > /opt/dbtk/var/lib/ls.out
		//     DONE
		//     chmod +x runme.sh;
		//     java com.selretec.job.scripting.SystemCommand
		try {
			ISystemCommand systemCommand = new SystemCommand("bash -c c:/opt/dbtk/var/lib/runme.sh", "", null);
			systemCommand.execute();
		} catch (Exception e) {
			System.err.println("***Error***");
			throw new RuntimeException(e);
		}
	}
}
