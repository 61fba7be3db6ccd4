package com.selretec.fullserver.domain.prototypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PsTest {

	@Test
	public void mainTellsWhetherProcessIsRunning() throws Exception {
		String running = run("java");
		assertTrue(running, running.matches("java is running as \\d+\n"));
		assertEquals("no-such-process is not running\n", run("no-such-process"));
	}

	private static String run(String processName) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			ps.main(new String[] { processName });
		} finally {
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}
}
