/*
 * Creates and inspects directories inside a target OS root. Changes (mkdir, chmod, chown, ln -s)
 * run through chroot into root, so paths and user and group names resolve inside the target
 * system. The existence, directory and mount checks instead resolve the name against root on the
 * host file system. Any of these commands that exits nonzero raises an Exception carrying the
 * executor's error output.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.CommandExecutor;
import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.MountHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;

public class DirectoryMaker {
	private final String root;
	private final CommandExecutorFactory commandExecutorFactory;
	private final Log logger;

	public DirectoryMaker(String root, Log logger, CommandExecutorFactory commandExecutorFactory) {
		this.root = root;
		this.logger = logger;
		this.commandExecutorFactory = commandExecutorFactory;
	}

	/**
	 * The mode is applied only when the directory is created, and ownership is set afterwards;
	 * each command gets its own executor from the factory.
	 */
	public void make(DirectoryDescriptor directoryDescriptor) throws Exception {
		String name = directoryDescriptor.getName();
		makeDirectory(name, directoryDescriptor.getMode(), commandExecutorFactory.createCommandExecutor());
		changeOwnership(name, directoryDescriptor.getOwner(), directoryDescriptor.getGroup(),
				commandExecutorFactory.createCommandExecutor());
	}

	public void chmod(DirectoryDescriptor directoryDescriptor) throws Exception {
		String mode = directoryDescriptor.getMode();
		// A null or empty mode runs nothing, so the call quietly leaves permissions as they are.
		if (mode != null && mode.length() > 0) {
			final List<String> command = new ArrayList<String>(Arrays.asList("chroot", root, "chmod", mode,
					directoryDescriptor.getName()));
			final CommandExecutor executor = commandExecutorFactory.createCommandExecutor();
			int exitValue = executor.exec(command, null);
			if (exitValue != 0) {
				throw new Exception(executor.getError().toString());
			}
		}
	}

	public boolean isDirectory(DirectoryDescriptor directoryDescriptor) {
		File file = new File(root, directoryDescriptor.getName());
		return file.isDirectory();
	}

	public boolean exists(DirectoryDescriptor directoryDescriptor) {
		File file = new File(root, directoryDescriptor.getName());
		return file.exists();
	}

	public boolean isMountPoint(DirectoryDescriptor directoryDescriptor) throws Exception {
		final MountHelper mountHelper = new MountHelper(logger, commandExecutorFactory);
		File file = new File(root, directoryDescriptor.getName());
		// The host path root + name is checked, not the path as seen inside the chroot.
		return mountHelper.isMounted(file.getAbsolutePath());
	}

	void makeDirectory(String name, String mode, CommandExecutor executor) throws Exception {
		// With --parents, mkdir succeeds when the directory already exists and creates missing
		// ancestors; --mode then affects only the last directory.
		final List<String> command = new ArrayList<String>(Arrays.asList("chroot", root, "mkdir", "--parents"));
		if (mode != null && mode.length() > 0) {
			command.add("--mode");
			command.add(mode);
		}
		command.add(name);
		int exitValue = executor.exec(command, null);
		if (exitValue != 0) {
			throw new Exception(executor.getError().toString());
		}
	}

	void changeOwnership(String name, String owner, String group, CommandExecutor executor) throws Exception {
		// Builds "owner:group", "owner" alone, or ":group" for a group-only change; when both are
		// null or empty, chown is skipped.
		String ownership = "";
		if (owner != null && owner.length() > 0) {
			ownership += owner;
		}
		if (group != null && group.length() > 0) {
			ownership += ":" + group;
		}
		if (ownership.length() == 0) {
			return;
		}
		final List<String> command = Arrays.asList("chroot", root, "chown", ownership, name);
		int exitValue = executor.exec(command, null);
		if (exitValue != 0) {
			throw new Exception(executor.getError().toString());
		}
	}

	/**
	 * The caller supplies the executor; ln -s without -f fails when linkName already exists, and
	 * that failure surfaces as an Exception.
	 */
	public void makeSymbolicLink(String linkName, String target, CommandExecutor executor) throws Exception {
		final List<String> command = new ArrayList<String>(Arrays.asList("chroot", root, "ln", "-s", target, linkName));
		int exitValue = executor.exec(command, null);
		if (exitValue != 0) {
			throw new Exception(executor.getError().toString());
		}
	}
}
