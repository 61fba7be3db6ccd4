/*
 * Returns the complete lines written to one file since the previous call, keeping a byte position
 * and the file's identity between calls.
 */
package com.selretec.common.utils.logreader;

import com.selretec.common.utils.DefaultFileHelper;
import com.selretec.common.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Follows a file that may be deleted and written anew under the same name: a file that is
 * another file than before, or shorter than what was read, is read again from its start. A file
 * that does not exist yet has no lines.
 */
public class ReplacedLogFollower implements LogFollower {
    private final FileHelper fileHelper = new DefaultFileHelper();
    private final File file;
    /**
     * Byte offset just past the last newline already returned.
     */
    private long position;
    private Object fileKey;

    public ReplacedLogFollower(File file) {
        this.file = file;
    }

    @Override
    public List<String> readNewLines() throws IOException {
        if (!file.exists()) {
            return new ArrayList<String>();
        }
        BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        // The file key can be null on file systems that offer none, and then only a shrink makes
        // reading start over.
        if ((fileKey != null && !fileKey.equals(attributes.fileKey())) || attributes.size() < position) {
            position = 0;
        }
        fileKey = attributes.fileKey();
        byte[] bytes = fileHelper.readBytes(file.toPath(), (int) position, (int) (attributes.size() - position));
        int end = bytes.length;
        // Only bytes up to the last newline are used, so a partial last line stays unread until a
        // later call sees it whole. Example: "a\nb\nc" gives end 4, the lines a and b, and a
        // position 4 higher.
        while (end > 0 && bytes[end - 1] != '\n') {
            end--;
        }
        if (end == 0) {
            return new ArrayList<String>();
        }
        position += end;
        // end - 1 drops the final newline so split yields no empty last element; the -1 limit
        // keeps empty lines in the middle.
        return Arrays.asList(new String(bytes, 0, end - 1, StandardCharsets.UTF_8).split("\n", -1));
    }
}
