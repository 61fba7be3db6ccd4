/*
 * Starts RunClientUVRAUnmarshaller in a separate JVM through ServiceHarness.java and reads all its
 * standard output. It checks for a zero exit code, a name=JobInfo line and a value line holding an
 * unmarshalled JobInfo object.
 */
package com.selretec.wstest4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selretec.service.ServiceHarness;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class RunClientUVRAUnmarshallerTest {

	@Test
	public void mainPrintsUnmarshalledJobInfo() throws Exception {
		Process process = ServiceHarness.java(RunClientUVRAUnmarshaller.class.getName()).start();
		// The output is read fully before waitFor, so the child cannot stall on a full pipe while
		// the test waits for it to exit.
		String output = IOUtils.toString(process.getInputStream(), "UTF-8");
		assertEquals(output, 0, process.waitFor());
		assertTrue(output, output.contains("name=JobInfo\n"));
		assertTrue(output, output.contains("value=org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo@"));
	}
}
