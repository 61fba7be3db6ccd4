/*
 * Builds an InitrdCreator from OS info, target OS root, module list, target path and log.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.OsInfo;

import java.util.List;

import org.apache.commons.logging.Log;

public interface InitrdCreatorFactory {

    InitrdCreator createInitrdCreator(OsInfo osInfo, String targetOs, List<String> modules, String target, Log log);
}
