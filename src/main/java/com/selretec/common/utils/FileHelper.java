/*
 * Declares the file operations other code calls through an interface. rename and delete report
 * whether they succeeded through their boolean result.
 */
package com.selretec.common.utils;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.List;

/**
 * File operations that throw no checked exception.
 */
public interface FileHelper {
    boolean exists(String path);

    boolean rename(String from, String to);

    boolean delete(String path);

    List<Path> listDir(Path dir, DirectoryStream.Filter<Path> filter);

    /**
     * Returns at most length bytes from offset; fewer at the end of the file, none when the file
     * does not exist.
     */
    byte[] readBytes(Path path, int offset, int length);
}
