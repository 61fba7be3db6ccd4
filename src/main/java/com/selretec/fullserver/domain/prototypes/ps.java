/*
 * Finds a running Linux process by name by reading the proc filesystem. IsProcessRunning lists
 * /proc and keeps the directories that IsPID accepts. It asks IsRunning to check each one's status
 * file and returns the first matching PID, or 0 when none matches or /proc cannot be listed. main
 * prints that result for one name given on the command line.
 */
package com.selretec.fullserver.domain.prototypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ps {
	
	/**
	 * Accepts only text that parses as an int above zero. "1" passes, while "0", "-3", "self" and
	 * values beyond int range fail.
	 */
	public static boolean IsPID(String string )
	{
		try
		{
			int pid = Integer.parseInt( string );
			
			if ( pid <= 0 )
				return false;
			
			return true;
		}
		catch ( NumberFormatException e )
		{
			return false;
		}
	}
	
	public static int IsProcessRunning(String processName)
	{

		String directory = "/proc";
		File folder = new File( directory );
		File[] listOfFiles = folder.listFiles();
		
		// The null check handles listFiles failing on /proc, which ends the scan with 0. listFiles
		// gives no fixed order, so with several matching processes the PID returned can differ.
		for ( int i = 0; listOfFiles != null && i < listOfFiles.length; i++ )
		{			
			if ( listOfFiles[i].isDirectory() )
			{
				
				String dirName = listOfFiles[i].getName();
				
				if ( IsPID( dirName ) )
				{
					if ( IsRunning(directory + "/" +  dirName, processName) ) {
						
						return Integer.parseInt(dirName);
					}
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Decides on the first line starting with "Name:". processName goes into the regular
	 * expression unescaped and is matched as a suffix, so "sh" also matches bash. A missing Name:
	 * line or a read error gives false.
	 */
	public static boolean IsRunning ( String dirName, String processName )
	{
	
		final String processStatusFileName = "status";
		final String processStatusNameTag = "Name:";		
		
		Path path = Paths.get(dirName, processStatusFileName );
		
		File file = new File(path.toString() );    
		BufferedReader bufferReader = null;
		
		try 
		{
			bufferReader = new BufferedReader ( new FileReader(file) );
			
			String line = null;
			String regex;
			
			while ((line = bufferReader.readLine()) != null) 
			{
				regex = "^" + processStatusNameTag + "(.*)";
				
				if ( line.matches ( regex )) 
				{
					regex = "(.*)" + processName + "$";

					if ( line.matches(regex) )
						return true;
					else
						// The name line decides the result - return true or false, based on matching
						// the process name.
						return false;
				}
			}
		}
		catch ( FileNotFoundException e)
		{
			System.out.printf("File not found: %s %s\n", dirName, e.getMessage() );
		}
		catch ( IOException e)
		{
			System.out.printf("IOException: %s %s\n", dirName, e.getMessage() );
		}
		finally
		{
			try
			{
				if ( bufferReader != null)
					bufferReader.close();
			}
			catch ( IOException e )
			{}
		}
		return false;
	}

	public static void main(String[] args) throws InterruptedException,
			IOException {
		
		if ( args.length < 1 ) {
			System.out.println("Usage: PS <process name>");
			return;
		}
		
		String processName = args[0];
		
		int processID = IsProcessRunning(processName);
		
		if (processID > 0)
			System.out.println( processName + " is running as " + processID );
		else
			System.out.println( processName + " is not running");
	}

}
