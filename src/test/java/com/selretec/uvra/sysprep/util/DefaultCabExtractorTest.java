/*
 * Builds a cabinet holding one inf file with the external gcab tool. It then checks that
 * DefaultCabExtractor.INSTANCE extracts a named member into a folder, and that asking for a member
 * the cabinet lacks throws an IOException whose message names it.
 */
package com.selretec.uvra.sysprep.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultCabExtractorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsNamedFileAndReportsMissingOne() throws Exception {
		File inf = tmp.newFile("vmxnet3.inf");
		FileUtils.writeStringToFile(inf, "[Version]", "UTF-8");
		File cab = new File(tmp.getRoot(), "drivers.cab");
		// -n stores the file without its directory path, so the member is found by its bare name
		// vmxnet3.inf.
		assertEquals(0, new ProcessBuilder("gcab", "-c", "-n", cab.getPath(), inf.getPath()).inheritIO().start().waitFor());
		File dest = tmp.newFolder("dest");

		DefaultCabExtractor.INSTANCE.extract(cab.getPath(), "vmxnet3.inf", dest.getPath());
		assertEquals("[Version]", FileUtils.readFileToString(new File(dest, "vmxnet3.inf"), "UTF-8"));

		try {
			DefaultCabExtractor.INSTANCE.extract(cab.getPath(), "pvscsi.inf", dest.getPath());
			fail();
		} catch (IOException e) {
			// The message is also the assertion text, so a failure shows what was actually
			// reported.
			assertTrue(e.getMessage(), e.getMessage().contains("pvscsi.inf"));
		}
	}
}
