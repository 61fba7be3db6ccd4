package com.selretec.fullserver.domain.prototypes;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PingTest {

	@Test
	public void mainProbesLoopbackRange() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			Ping.main(new String[] { "127.0.0.1", "127.0.0.3" });
		} finally {
			System.setOut(out);
		}
		String output = bytes.toString("UTF-8");
		assertTrue(output, output.startsWith("Pinging 127.0.0.1 to 127.0.0.3\n127.0.0.1 is reachable\n"
				+ "127.0.0.2 is reachable\n127.0.0.3 is reachable\nFound 3 of 3 addresses in 0m:"));
	}
}
