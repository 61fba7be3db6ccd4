/*
 * Runs ps's main for java, which the test's own JVM ensures is running, expecting a numeric id;
 * then runs it for a name no process has, expecting not running.
 */
package com.selretec.fullserver.domain.prototypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selretec.service.ServiceHarness;

import org.junit.Test;

public class PsTest {

	@Test
	public void mainTellsWhetherProcessIsRunning() throws Exception {
		String running = ServiceHarness.printed(ps.class, "java");
		assertTrue(running, running.matches("java is running as \\d+\n"));
		assertEquals("no-such-process is not running\n", ServiceHarness.printed(ps.class, "no-such-process"));
	}
}
