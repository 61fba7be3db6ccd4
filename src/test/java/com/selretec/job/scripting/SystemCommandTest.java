/*
 * Checks three paths through SystemCommand: its main method run as a separate Java process, a
 * command whose error output is large, and a command that cannot be started.
 */
package com.selretec.job.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selretec.service.ServiceHarness;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemCommandTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainRunsScriptAndEchoesItsOutputAndExitStatus() throws Exception {
		File dir = tmp.getRoot();
		// The script sits under the temporary root at the path main is expected to run, resolved
		// against the working directory set below.
		File runme = new File(dir, "c:/opt/dbtk/var/lib/runme.sh");
		FileUtils.writeStringToFile(runme, "echo runme ran\necho warning >&2\nexit 3\n", "UTF-8");
		runme.setExecutable(true);

		Process process = ServiceHarness.java(SystemCommand.class.getName()).directory(dir).start();
		String output = IOUtils.toString(process.getInputStream(), "UTF-8");
		// The Java process itself must exit with 0, while the script's own exit status 3 only
		// shows up in the echoed text.
		assertEquals(output, 0, process.waitFor());
		assertTrue(output, output.contains("standard output of the command (if any):\n\nrunme ran\n"));
		assertTrue(output, output.contains("standard error of the command (if any):\n\nwarning\n"));
		assertTrue(output, output.contains("Exit Status : 3\n"));
	}

	@Test(timeout = 20000)
	public void aCommandThatFillsTheErrorPipeBeforeItsOutputEnds() throws Exception {
		File noisy = tmp.newFile("noisy.sh");
		// The format pads 0 to a width of 100000, so stderr gets 100000 zeros plus a newline,
		// 100001 characters; the timeout turns a stalled read into a failure.
		FileUtils.writeStringToFile(noisy, "printf '%0100000d\\n' 0 >&2\necho done\n", "UTF-8");
		SystemCommand command = new SystemCommand("bash " + noisy, " ", null);
		assertEquals(0, command.execute());
		assertEquals("done\n", command.getCommandOutputAsString());
		assertEquals(100001, command.getCommandErrorOutputAsString().length());
	}

	@Test
	public void aCommandThatCannotStartFailsWithItsCause() {
		try {
			new SystemCommand("no-such-command", " ", null).execute();
			fail();
		} catch (RuntimeException e) {
			// The start failure must come back wrapped, with the IOException kept as the cause.
			assertTrue(String.valueOf(e), e.getCause() instanceof IOException);
		}
	}
}
