/*
 * Contract for writing NIC settings into a replica through a reader and writer, with optional
 * prefixed logging.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;

import org.apache.commons.logging.Log;

public interface InterfaceConfig {

    void update(TextFileReader reader, TextFileWriter writer);

    void setLog(Log log, String prefix);
}
