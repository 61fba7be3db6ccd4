/*
 * The counterpart of TextFileReader: writes a whole file from lines.
 */
package com.selretec.common.utils;

import java.util.List;

public interface TextFileWriter {
    /**
     * Replaces the content of the file with the lines, each ended by a newline.
     */
    void write(String fileName, List<String> lines) throws Exception;
}
