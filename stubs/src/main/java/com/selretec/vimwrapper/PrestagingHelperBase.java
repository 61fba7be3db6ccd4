/*
 * Stand-in for the hypervisor: moves disk files that already exist into the folder of the virtual
 * machine that will use them, on the same datastore, and records each move.
 */
package com.selretec.vimwrapper;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;

public class PrestagingHelperBase {

	private static Log staticLog;
	private Log log = staticLog;
	private final VimVm vm;
	private final List<PrestagedVmdkBase> vmdks;
	private final List<VmdkMoveRecord> moveRecords = Lists.newArrayList();

	public PrestagingHelperBase(IVimVm vm, List<PrestagedVmdkBase> vmdks) {
		this.vm = (VimVm) vm;
		this.vmdks = vmdks;
	}

	public static void setStaticLogger(Log log) {
		staticLog = log;
	}

	public void setLogger(Log log) {
		this.log = log;
	}

	/** A file found already moved, by an earlier try, is recorded again. */
	public void performPrestaging() throws Exception {
		moveRecords.clear();
		for (PrestagedVmdkBase vmdk : vmdks) {
			String source = "[" + vmdk.getDatastoreName() + "] " + vmdk.getPath();
			String dest = "[" + vmdk.getDatastoreName() + "] " + vm.getName() + "/" + new File(vmdk.getPath()).getName();
			if (source.equals(dest)) {
				continue;
			}
			File sourceFile = vm.getHost().file(source);
			File destFile = vm.getHost().file(dest);
			if (sourceFile.exists() || !destFile.exists()) {
				log.info("Moving " + source + " to " + dest);
				FileUtils.moveFile(sourceFile, destFile);
			}
			moveRecords.add(new VmdkMoveRecord(source, dest));
		}
	}

	public List<VmdkMoveRecord> getMoveRecords() {
		return moveRecords;
	}

	public static class VmdkMoveRecord {

		private final String fullSourcePath;
		private final String fullDestPath;

		VmdkMoveRecord(String fullSourcePath, String fullDestPath) {
			this.fullSourcePath = fullSourcePath;
			this.fullDestPath = fullDestPath;
		}

		public String getFullSourcePath() {
			return fullSourcePath;
		}

		public String getFullDestPath() {
			return fullDestPath;
		}
	}
}
