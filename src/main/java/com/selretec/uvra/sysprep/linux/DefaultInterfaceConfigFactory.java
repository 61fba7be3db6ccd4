/*
 * Maps the target OS distributor to the writer for that family's interface configuration: the RHEL
 * or SUSE ifcfg variant, or the Debian/Ubuntu interfaces file, each built for the given root and
 * NIC list.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.OsInfo;
import com.selretec.uvra.sysprep.api.ServerNicInfoLinux;

import java.util.List;

public class DefaultInterfaceConfigFactory implements InterfaceConfigFactory {

	@Override
	public InterfaceConfig createInterfaceConfig(OsInfo osInfo, String root, List<ServerNicInfoLinux> nics) {
		InterfaceConfig interfaceConfig = null;
		final OsInfo.Distributor distro = osInfo.getDistro();
		switch (distro) {
		case RED_HAT:
			interfaceConfig = new IfcfgRhel(root, nics);
			break;
		case SUSE:
			interfaceConfig = new IfcfgSles(root, nics);
			break;
		case UBUNTU:
		case DEBIAN:
			interfaceConfig = new NetworkInterfaces(root, nics);
			break;
		}
		// A distributor missing from the switch leaves this null and is rejected with the OS info
		// in the message.
		if (interfaceConfig == null) {
			throw new IllegalArgumentException("Unsupported OS: " + osInfo);
		}
		return interfaceConfig;
	}

}
