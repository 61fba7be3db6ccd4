/*
 * Checks both outcomes of CopyFile.copyFileNoThrow. A real source is copied to a destination whose
 * etc directory does not exist yet. A missing source raises no exception in the test and leaves
 * the earlier copy as it was.
 */
package com.selretec.uvra.sysprep.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesFileAndOnlyLogsFailure() throws Exception {
		Log log = LogFactory.getLog(CopyFileTest.class);
		File hosts = tmp.newFile("hosts");
		FileUtils.writeStringToFile(hosts, "127.0.0.1 localhost", "UTF-8");
		File copy = new File(tmp.getRoot(), "etc/hosts");

		CopyFile.copyFileNoThrow(hosts.getPath(), copy.getPath(), log);
		assertEquals("127.0.0.1 localhost", FileUtils.readFileToString(copy, "UTF-8"));

		// The source was never created, so this call must neither throw nor alter the copy made
		// above.
		CopyFile.copyFileNoThrow(new File(tmp.getRoot(), "absent").getPath(), copy.getPath(), log);
		assertEquals("127.0.0.1 localhost", FileUtils.readFileToString(copy, "UTF-8"));
	}
}
