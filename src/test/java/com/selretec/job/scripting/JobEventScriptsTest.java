/*
 * Runs JobEventScripts' main in a child JVM whose working directory is a temporary folder, then
 * checks what it left there. It expects ten files in lib with an executable pre-failover script,
 * the run-once entry and its verify copy, the test-mode touch arguments and test.sh's output.
 */
package com.selretec.job.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selretec.service.ServiceHarness;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobEventScriptsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainSavesStagesAndExecutesTestModeScripts() throws Exception {
		File dir = tmp.getRoot();
		// On a Unix file system the c: paths become plain subdirectories of the temporary folder.
		File lib = new File(dir, "c:/opt/dbtk/var/lib");
		lib.mkdirs();
		new File(dir, "c:/etc/DT").mkdirs();
		// the test-mode POST_FAILOVER script touches a file under /opt: this touch only records its arguments
		script(new File(dir, "bin/touch"), "echo \"$@\" >> touched");
		script(new File(dir, "C:/etc/DT/test.sh"), "echo ran > test.out");

		ProcessBuilder builder = ServiceHarness.java(JobEventScripts.class.getName());
		// Putting the fake bin first in PATH makes the scripts find this touch instead of the
		// system one.
		builder.environment().put("PATH", new File(dir, "bin") + ":" + System.getenv("PATH"));
		Process process = builder.directory(dir).start();
		String output = IOUtils.toString(process.getInputStream(), "UTF-8");
		assertEquals(output, 0, process.waitFor());

		assertEquals(10, lib.list().length);
		assertTrue(new File(lib, "pre-failover-myJob.sh").canExecute());
		assertEquals(" > c:/opt/dbtk/var/lib/pre-failover-myJob.out", read(lib, "pre-failover-myJob.args"));
		String entry = "c:/opt/dbtk/var/lib/post-failover-myJob.sh  \n";
		assertEquals(entry, read(dir, "c:/etc/DT/run-once.conf"));
		assertEquals(entry, read(dir, "c:/etc/DT/run-once.conf.verify"));
		assertEquals("/opt/dbtk/var/lib/POST-fAILOVER.OUT\n", read(dir, "touched"));
		File testOut = new File(dir, "test.out");
		// test.sh may finish after main has exited, so its output is polled for up to 10 s in 100
		// ms steps.
		for (int i = 0; i < 100 && !testOut.exists(); i++) {
			Thread.sleep(100);
		}
		assertEquals("ran\n", read(dir, "test.out"));
	}

	private static void script(File file, String text) throws Exception {
		FileUtils.writeStringToFile(file, text + "\n", "UTF-8");
		file.setExecutable(true);
	}

	private static String read(File dir, String name) throws Exception {
		return FileUtils.readFileToString(new File(dir, name), "UTF-8");
	}
}
