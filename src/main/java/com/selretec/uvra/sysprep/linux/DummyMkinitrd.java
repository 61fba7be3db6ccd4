/*
 * No-op InitrdCreator for systems whose initrd is left as it is. create only logs a message, and
 * updateConfig writes nothing and reports false.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;

import org.apache.commons.logging.Log;

/**
 * Noop mkinitrd
 */
public class DummyMkinitrd implements InitrdCreator {
	private final Log logger;

	public DummyMkinitrd(Log logger) {
		this.logger = logger;
	}

	/**
	 * @see com.selretec.uvra.sysprep.linux.InitrdCreator#create(java.lang.String,
	 *      java.lang.String,
	 *      com.selretec.common.utils.CommandExecutorFactory)
	 */
	@Override
	public void create(String imageFileName, String kernelVersion, CommandExecutorFactory commandExecutorFactory) {
		// All arguments are ignored and no command is run, so the existing image stays untouched.
		logger.info("No rebuild");
	}

	/**
	 * @see com.selretec.uvra.sysprep.linux.InitrdCreator#updateConfig(com.selretec.common.utils.TextFileReader,
	 *      com.selretec.common.utils.TextFileWriter)
	 */
	@Override
	public boolean updateConfig(TextFileReader reader, TextFileWriter writer) {
		// Returns false without reading from the reader or writing to the writer.
		return false;
	}

}
