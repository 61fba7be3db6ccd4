/*
 * Reads files as lists of lines behind an interface, so that callers such as ResolvConf can be
 * handed a different reader.
 */
package com.selretec.common.utils;

import java.util.List;

public interface TextFileReader {
    /**
     * Returns the lines of the file, without terminators, in a list the caller may change.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    List<String> read(String fileName) throws Exception;
}
