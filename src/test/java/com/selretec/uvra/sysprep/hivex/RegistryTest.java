/*
 * Exercises Registry against a tiny hive image built in memory. Each test writes the image from
 * minimalHive to a temporary file, so every test starts from the same empty root key. The first
 * test opens it with OPEN_WRITE, creates a key, sets and deletes values, commits and closes. It
 * then reopens the file with flags 0 and compares the stored subkeys and values by content. The
 * second test checks that copyTo overwrites a binary value the target key already holds with the
 * source key's bytes.
 */
package com.selretec.uvra.sysprep.hivex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegistryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void editsHiveAndReopensIt() throws Exception {
		File hive = tmp.newFile("SYSTEM");
		Files.write(hive.toPath(), minimalHive());

		Registry registry = new Registry(hive.getPath(), Registry.OPEN_WRITE);
		Registry.RegistryKey key = registry.getRoot().createSubKey("Services");
		key.setValue("ImagePath", "system32\\drivers\\vmxnet3.sys", Registry.REG_EXPAND_SZ);
		key.setValue("Start", 3, Registry.REG_DWORD);
		key.setValue("DependOnService", new String[] {"Tcpip", "NDIS"}, Registry.REG_MULTI_SZ);
		key.setValue("InstallTime", 1L << 40, Registry.REG_QWORD);
		key.setValue("Data", new byte[] {1, -2}, Registry.REG_BINARY);
		key.setValue("Obsolete", "x", Registry.REG_SZ);
		// The name differs from the one set above only in case, and the reopened key lists no
		// Obsolete value, so deletion is expected to match names regardless of case.
		key.deleteValue("obsolete");
		// The edits are committed before close so that the reopened hive below can show them.
		registry.commit();
		registry.close();

		registry = new Registry(hive.getPath(), 0);
		Registry.RegistryKey root = registry.getRoot();
		assertArrayEquals(new String[] {"Services"}, root.getSubKeyNames());
		// A TreeSet compares through RegistryValue's ordering, so the order getValues returns does
		// not matter, but array and byte values must still compare equal by content for the sets
		// to match.
		TreeSet<RegistryValue> expected = new TreeSet<RegistryValue>(Arrays.asList(
				new RegistryValue("ImagePath", Registry.REG_EXPAND_SZ, "system32\\drivers\\vmxnet3.sys"),
				new RegistryValue("Start", Registry.REG_DWORD, 3),
				new RegistryValue("DependOnService", Registry.REG_MULTI_SZ, new String[] {"Tcpip", "NDIS"}),
				new RegistryValue("InstallTime", Registry.REG_QWORD, 1L << 40),
				new RegistryValue("Data", Registry.REG_BINARY, new byte[] {1, -2})));
		assertEquals(expected, new TreeSet<RegistryValue>(Arrays.asList(root.openSubKey("Services").getValues())));
		registry.close();
	}

	@Test
	public void copyToRewritesABinaryValueThatDiffers() throws Exception {
		File hive = tmp.newFile("SOFTWARE");
		Files.write(hive.toPath(), minimalHive());
		Registry registry = new Registry(hive.getPath(), Registry.OPEN_WRITE);
		Registry.RegistryKey source = registry.getRoot().createSubKey("Source");
		source.setValue("Data", new byte[] {0x01, 0x23}, Registry.REG_BINARY);
		Registry.RegistryKey copy = registry.getRoot().createSubKey("Copy");
		copy.setValue("Data", new byte[] {0x12, 0x03}, Registry.REG_BINARY);
		// copy already holds Data with different bytes, so the assert checks that the source's
		// bytes replaced them rather than the existing value being kept.
		source.copyTo(copy);
		assertArrayEquals(new byte[] {0x01, 0x23}, (byte[]) copy.getValue("Data"));
		registry.close();
	}

	/**
	 * An empty hive: header block, then one bin holding the root key "ROOT", the security cell
	 * it points to, and a free cell over the rest.
	 */
	private static byte[] minimalHive() {
		// 0x2000 bytes hold the 0x1000-byte header block and one 0x1000-byte bin, and every
		// integer is written little-endian.
		ByteBuffer b = ByteBuffer.allocate(0x2000).order(ByteOrder.LITTLE_ENDIAN);
		b.put("regf".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(1).putLong(0)
				.putInt(1).putInt(3).putInt(0).putInt(1).putInt(0x20).putInt(0x1000).putInt(1);
		// The header checksum is the XOR of its first 0x1fc bytes read as 127 little-endian ints,
		// stored in the int at 0x1fc, so it must be computed after all header fields are written.
		int checksum = 0;
		for (int i = 0; i < 0x1fc; i += 4) {
			checksum ^= b.getInt(i);
		}
		b.putInt(0x1fc, checksum);
		b.position(0x1000);
		b.put("hbin".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0x1000);
		b.position(0x1020);
		// The cell size is written negated, as the sk cell's -48 is; its 88 bytes end at 0x1020 +
		// 88 = 0x1078, where the sk cell starts.
		b.putInt(-88).put("nk".getBytes(StandardCharsets.US_ASCII)).putShort((short) 0x2c);
		b.position(0x1034);
		// The 0x78 among these fields is the sk cell's position counted from the bin at 0x1000
		// (0x1078 - 0x1000).
		b.putInt(0).putInt(0).putInt(0).putInt(-1).putInt(-1).putInt(0).putInt(-1).putInt(0x78).putInt(-1);
		b.position(0x106c);
		b.putShort((short) 4).putShort((short) 0).put("ROOT".getBytes(StandardCharsets.US_ASCII));
		b.position(0x1078);
		b.putInt(-48).put("sk".getBytes(StandardCharsets.US_ASCII)).putShort((short) 0)
				.putInt(0x78).putInt(0x78).putInt(1).putInt(20).put((byte) 1).put((byte) 0).putShort((short) 0x8000);
		// The last cell starts at 0x1078 + 48 = 0x10a8 and gets a positive size of 0x1000 - 0xa8 =
		// 0xf58, which reaches exactly 0x2000, the end of the bin.
		b.putInt(0x10a8, 0x1000 - 0xa8);
		return b.array();
	}
}
