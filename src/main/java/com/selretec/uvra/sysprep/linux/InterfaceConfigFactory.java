/*
 * Chooses an InterfaceConfig for a given OS, replica root and NIC list, as IfcfgRhel and IfcfgSles
 * take.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.OsInfo;
import com.selretec.uvra.sysprep.api.ServerNicInfoLinux;

import java.util.List;

public interface InterfaceConfigFactory {

    InterfaceConfig createInterfaceConfig(
            OsInfo osInfo,
            String root,
            List<ServerNicInfoLinux> nics);

}
