/*
 * Picks the boot loader of a target OS root by looking for config files under its /boot directory
 * and builds the matching BootLoader: GRUB 2 (grub.cfg under grub or grub2) is checked first, then
 * GRUB Legacy (grub/menu.lst). Two helpers also delete a GRUB device.map and strip hvc console
 * arguments from a kernel command line held in a StringBuilder. All members are static and the
 * class cannot be instantiated.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.BlkidEntry;
import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.StringHelper;
import com.selretec.common.utils.SysprepException;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

public class BootLoaders {
	/**
	 * Supported boot loaders
	 */
	public static String[] SUPPORTED_BOOT_LOADERS = new String[] { "GRUB Legacy", Grub2.NAME };
	/**
	 * Matches a whole-word console=hvc with one or more digits plus any trailing whitespace, so in
	 * "ro console=hvc0 quiet" it takes "console=hvc0 " and leaves "ro quiet".
	 */
	public static String REGEX_CONSOLE_HVC = "\\bconsole=hvc[\\d]+[\\s]*";

	private BootLoaders() {
		// Throwing here makes even a reflective call to the private constructor fail.
		throw new AssertionError();
	}

	/**
	 * Creates an instance of a boot loader
	 * 
	 * @param root
	 *            the root directory of the target OS
	 * @param logger
	 *            the logger
	 * @param commandExecutorFactory
	 *            the command executor factory
	 * @param kernelRootBlkid
	 *            the blkid info of kernel root device
	 * @return the boot loader instance
	 */
	public static BootLoader createBootLoader(String root, Log logger,
			CommandExecutorFactory commandExecutorFactory,
			BlkidEntry kernelRootBlkid) {
		if (root == null) {
			throw new NullPointerException("root");
		} else if (logger == null) {
			throw new NullPointerException("logger");
		} else if (commandExecutorFactory == null) {
			throw new NullPointerException("commandExecutorFactory");
		}
		// Trimmed once so every path built below by concatenation starts from the same root
		// string.
		root = root.trim();
		String grubStem = probeGrub2(root);
		// GRUB 2 wins when both kinds of config exist; an empty stem means no grub.cfg was found
		// in either directory.
		if (!grubStem.isEmpty()) {
			return new Grub2(root, logger, commandExecutorFactory, grubStem);
		} else if (isGrubLegacy(root)) {
			// kernelRootBlkid is not null-checked and is only handed on to the legacy loader.
			return new Grub(root, logger, commandExecutorFactory, kernelRootBlkid);
		}
		throw new SysprepException("Failed to detect any supported boot loaders ("
				+ Arrays.toString(SUPPORTED_BOOT_LOADERS) + ")");
	}

	public static void removeGrubDeviceMapFile(String root, String grubStem) {
		String fileName = root + "/boot/" + grubStem + "/device.map";
		final File deviceMapFile = new File(fileName);
		if (deviceMapFile.exists()) {
			// The result of delete is ignored, so a file that cannot be removed is not reported.
			deviceMapFile.delete();
		}
	}

	static boolean isGrubLegacy(String root) {
		return new File(root + "/boot/grub/" + "menu.lst").exists();
	}

	static String probeGrub2(String root) {
		// Order matters: when both /boot/grub/grub.cfg and /boot/grub2/grub.cfg exist, "grub" is
		// returned.
		final String[] grubStems = { "grub", "grub2" };
		for (String s : grubStems) {
			if (new File(root + "/boot/" + s + "/" + "grub.cfg").exists()) {
				return s;
			}
		}
		return "";
	}

	public static boolean deleteConsoleHvc(StringBuilder sb) {
		return StringHelper.deleteAll(sb, Pattern.compile(REGEX_CONSOLE_HVC));
	}
}
