/*
 * Picks an InitrdCreator from the OS distributor and major version. Red Hat 5 gets RedHatMkinitrd
 * and SUSE gets SlesMkinitrd at any version. Red Hat 6, Ubuntu and Debian get the no-op
 * DummyMkinitrd.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.OsInfo;

import java.util.List;

import org.apache.commons.logging.Log;

public class DefaultInitrdCreatorFactory implements InitrdCreatorFactory {

	/**
	 * @see com.selretec.uvra.sysprep.linux.InitrdCreatorFactory#createInitrdCreator(com.selretec.common.OsInfo,
	 *      java.lang.String, java.util.List, java.lang.String,
	 *      org.apache.commons.logging.Log)
	 */
	@Override
	public InitrdCreator createInitrdCreator(OsInfo osInfo, String root, List<String> modules, String rootDevice,
			Log log) {
		InitrdCreator initrdCreator = null;
		OsInfo.Distributor distro = osInfo.getDistro();
		int major = osInfo.getMajor();
		switch (distro) {
		case RED_HAT:
			if (major == 5) {
				initrdCreator = new RedHatMkinitrd(root, modules, rootDevice, log);
			} else if (major == 6) {
				initrdCreator = new DummyMkinitrd(log);
			}
			break;
		case SUSE:
			initrdCreator = new SlesMkinitrd(root, modules, rootDevice, log);
			break;
		case UBUNTU:
		case DEBIAN:
			initrdCreator = new DummyMkinitrd(log);
			break;
		}
		// Any other distributor, or a Red Hat major version other than 5 or 6 (such as 7), leaves
		// the creator null and is rejected here.
		if (initrdCreator == null) {
			throw new IllegalArgumentException("Unsupported OS: " + osInfo);
		}
		return initrdCreator;
	}

}
