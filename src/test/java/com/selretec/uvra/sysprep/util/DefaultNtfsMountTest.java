/*
 * Formats an image file with mkntfs and checks DefaultNtfsMount.INSTANCE across a full cycle. It
 * mounts the image, writes a file through the mount and unmounts. Mounting again must show the
 * same file, proving the write reached the image.
 */
package com.selretec.uvra.sysprep.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultNtfsMountTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mountsAndUnmountsImage() throws Exception {
		File image = tmp.newFile("ntfs.img");
		RandomAccessFile file = new RandomAccessFile(image, "rw");
		// 16 << 20 makes a 16 MiB image; mkntfs -F lets it format a regular file and -f skips
		// zeroing it.
		file.setLength(16 << 20);
		file.close();
		assertEquals(0, new ProcessBuilder("mkntfs", "-F", "-q", "-f", image.getPath()).inheritIO().start().waitFor());
		File dir = new File(tmp.getRoot(), "mnt");
		File bootIni = new File(dir, "boot.ini");

		assertTrue(DefaultNtfsMount.INSTANCE.mount(image.getPath(), dir.getPath()));
		FileUtils.writeStringToFile(bootIni, "[boot loader]", "UTF-8");
		DefaultNtfsMount.INSTANCE.umount(dir.getPath());
		// After umount the directory no longer shows the image's contents, so the file written
		// through the mount is absent.
		assertFalse(bootIni.exists());

		assertTrue(DefaultNtfsMount.INSTANCE.mount(image.getPath(), dir.getPath()));
		assertEquals("[boot loader]", FileUtils.readFileToString(bootIni, "UTF-8"));
		// This final unmount is given the image path, where the one above was given the mount
		// directory.
		DefaultNtfsMount.INSTANCE.umount(image.getPath());
	}
}
