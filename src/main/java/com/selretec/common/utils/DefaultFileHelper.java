/*
 * Implements the file helper over java.io.File and NIO. IOExceptions become UncheckedIOException,
 * and rename and delete report failure as false rather than throwing.
 */
package com.selretec.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultFileHelper implements FileHelper {
    @Override
    public boolean exists(String path) {
        return new File(path).exists();
    }

    @Override
    public boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    @Override
    public boolean delete(String path) {
        return new File(path).delete();
    }

    @Override
    public List<Path> listDir(Path dir, DirectoryStream.Filter<Path> filter) {
        List<Path> result = new ArrayList<Path>();
        try {
            // Entries are copied into a list and the stream is closed before returning, so callers
            // never hold an open directory handle.
            DirectoryStream<Path> stream = Files.newDirectoryStream(dir, filter);
            try {
                for (Path path : stream) {
                    result.add(path);
                }
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    @Override
    public byte[] readBytes(Path path, int offset, int length) {
        // A missing path or a directory gives an empty array, not an exception.
        if (!Files.isRegularFile(path)) {
            return new byte[0];
        }
        try {
            RandomAccessFile file = new RandomAccessFile(path.toFile(), "r");
            try {
                byte[] buffer = new byte[length];
                file.seek(offset);
                // read returns -1 when offset is at or past the end, and clamping to 0 then gives
                // an empty array. A 10-byte file read at offset 8 with length 5 gives at most 2
                // bytes.
                int count = Math.max(file.read(buffer), 0);
                return Arrays.copyOf(buffer, count);
            } finally {
                file.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
