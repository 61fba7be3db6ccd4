package com.selretec.fullserver.domain.prototypes;

import static org.junit.Assert.assertTrue;

import com.selretec.service.ServiceHarness;

import org.junit.Test;

public class PingTest {

	@Test
	public void mainProbesLoopbackRange() throws Exception {
		String output = ServiceHarness.printed(Ping.class, "127.0.0.1", "127.0.0.3");
		// Only the prefix is matched, so any text after "0m:" goes unchecked; the full output
		// serves as the failure message.
		assertTrue(output, output.startsWith("Pinging 127.0.0.1 to 127.0.0.3\n127.0.0.1 is reachable\n"
				+ "127.0.0.2 is reachable\n127.0.0.3 is reachable\nFound 3 of 3 addresses in 0m:"));
	}
}
