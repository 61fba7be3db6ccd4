package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.CommandExecutor;
import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.MountHelper;
import com.selretec.common.utils.SysprepException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * mkinitrd to create the image file if the module is not already included in
 * the existing image file.
 */
public abstract class AbstractInitrdCreator implements InitrdCreator {
	protected final String root;
	protected final List<String> modules;
	protected final String rootDevice;
	protected final Log logger;

	/**
	 * Constructs an instance.
	 * 
	 * @param root
	 *            the root directory of target OS
	 * @param modules
	 *            the names of kernel modules to be included in the initrd
	 *            image file
	 * @param rootDevice
	 *            the bind-mounted OS volume device
	 * @param logger
	 *            the logger
	 */
	protected AbstractInitrdCreator(String root, List<String> modules, String rootDevice, Log logger) {
		this.root = root;
		this.modules = modules;
		this.rootDevice = rootDevice;
		this.logger = logger;
	}

	/**
	 * Returns the default image file name with the specified kernel version.
	 * 
	 * @param kernelVersion
	 *            the kernel version
	 * @return the image file name
	 */
	public abstract String getDefaultInitrdImage(String kernelVersion);

	/**
	 * Returns the mkinitrd command to create an image file
	 * 
	 * @param initrdImage
	 *            the image file name
	 * @param kernelVersion
	 *            the kernel version
	 * @return the mkinitrd command to create an image file
	 */
	public abstract List<String> getMkinitrdCommand(String initrdImage, String kernelVersion);

	/**
	 * Determines whether an existing image file needs to be rebuilt or not
	 * 
	 * @param initrdImage
	 *            the image file name
	 * @param commandExecutorFactory
	 *            the command executor factory
	 * @return true if the image needs to be rebuilt, false otherwise
	 */
	protected boolean isRebuildNeeded(String initrdImage, CommandExecutorFactory commandExecutorFactory) {
		// The path is root joined to the image name with no separator, so the name needs a leading
		// "/": root "/mnt/os" and "/boot/initrd-x.img" give "/mnt/os/boot/initrd-x.img".
		List<String> initrdContent = listInitrdContent(root + initrdImage,
				commandExecutorFactory.createCommandExecutor());
		// The first module missing from the image forces a rebuild. An empty module list never
		// does.
		for (String module : modules) {
			if (!containsModule(initrdContent, module)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a map of the environment variables to set before invoking the
	 * mkinitrd utility.
	 * 
	 * @return a map of the environment variables to set before invoking the
	 *         mkinitrd utility.
	 */
	protected Map<String, String> getMkinitrdEnvMap() {
		return Collections.emptyMap();
	}

	/**
	 * @see com.selretec.uvra.sysprep.linux.InitrdCreator#create(java.lang.String,
	 *      java.lang.String,
	 *      com.selretec.common.utils.CommandExecutorFactory)
	 */
	@Override
	public void create(String initrdImage, String kernelVersion, CommandExecutorFactory commandExecutorFactory) {
		final String[] bindMounts = { "/sys", "/proc", "/dev" };
		// holds the status of bind-mounting bindMounts
		boolean[] bindMountStatus = { false, false, false };
		final MountHelper mountHelper = new MountHelper(logger, commandExecutorFactory);
		// A null or empty name falls back to the default for the kernel version. The resolved name
		// is used for the check, the command and the messages.
		if(initrdImage == null || initrdImage.isEmpty()) {
			initrdImage = getDefaultInitrdImage(kernelVersion);
		}
		// This check runs before anything is mounted, so an image that is already current costs no
		// mounts.
		if (!isRebuildNeeded(initrdImage, commandExecutorFactory)) {
			logger.info("No rebuild needed for " + initrdImage);
			return;
		}
		try {
			// A status flag is set only after its bind mount returns, so the finally block
			// unmounts only what was actually mounted.
			for (int i = 0; i < bindMounts.length; i++) {
				mountHelper.bindMount(bindMounts[i], root + bindMounts[i]);
				bindMountStatus[i] = true;
			}

			// mkinitrd runs inside the target root through chroot, with the host's /sys, /proc and
			// /dev bind-mounted under it.
			List<String> command = new ArrayList<String>();
			command.add("chroot");
			command.add(root);
			command.addAll(getMkinitrdCommand(initrdImage, kernelVersion));
			final CommandExecutor executor = commandExecutorFactory.createCommandExecutor();
			executor.setEnvMap(getMkinitrdEnvMap());
			int exitValue = executor.exec(command, null);
			// A non-zero exit carries stderr into an exception, which the catch below wraps in a
			// SysprepException.
			if (exitValue != 0) {
				throw new Exception(executor.getError().toString());
			}
		} catch (Exception e) {
			throw new SysprepException("Caught exeception while creating " + initrdImage, e);
		} finally {
			/*
			 * unmount in the reverse order of bind mount
			 */
			for (int i = bindMounts.length - 1; i >= 0; i--) {
				if (bindMountStatus[i]) {
					try {
						mountHelper.unmount(root + bindMounts[i],
								MountHelper.UnmountErrorPolicy.LOG_WARNING_IF_NOT_FOUND);
					} catch (Exception e) {
						logger.warn("Failed to unmount " + root + bindMounts[i], e);
					}
				}
			}
		}
	}

	/**
	 * The image is read as a gzip-compressed cpio archive, one entry path per output line. A
	 * non-zero exit throws.
	 */
	static List<String> listInitrdContent(String initrdImage, CommandExecutor executor) {
		// the image path is passed as a positional parameter so the shell does not interpret it
		final List<String> command = Arrays.asList("sh", "-c", "gzip -cd \"$1\" | cpio -it --quiet", "sh",
				initrdImage);
		int exitValue = -1;
		try {
			exitValue = executor.exec(command, null);
		} catch (Exception e) {
			throw new SysprepException("Caught exeception while listing content of " + initrdImage, e);
		}
		if (exitValue != 0) {
			throw new SysprepException("Failed to list content of " + initrdImage + ", " + executor);
		}
		return executor.getOutput();
	}

	/**
	 * For "virtio_blk" the pattern "/virtio_blk.ko" matches
	 * "lib/modules/<ver>/kernel/drivers/block/virtio_blk.ko" but not ".../xvirtio_blk.ko". Only
	 * names ending exactly in ".ko" match.
	 */
	static boolean containsModule(List<String> initrdContent, String module) {
		final String modulePattern = "/" + module + ".ko";
		// typical module full path: lib/modules/2.6.32-431.17.1.el6.x86_64/kernel/drivers/target/target_core_mod.ko
		for (String line : initrdContent) {
			line = line.trim();
			if (line.startsWith("lib/modules/") && 
					line.endsWith(modulePattern)) {
				return true;
			}
		}
		return false;
	}

}
