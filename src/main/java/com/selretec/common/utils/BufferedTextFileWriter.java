/*
 * Writes each line followed by \n in ISO-8859-1, the same charset the reader uses. Lines read and
 * written back keep their bytes, except that \r\n endings become \n.
 */
package com.selretec.common.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Truncates and rewrites the file in place, so a symbolic link keeps pointing at the file it names
 * and that file gets the new content. Missing parent directories are created.
 */
public class BufferedTextFileWriter implements TextFileWriter {
    @Override
    public void write(String fileName, List<String> lines) throws Exception {
        // getAbsoluteFile resolves a bare file name against the working directory, so the parent
        // is not null; a relative File with no directory part has a null parent.
        File parent = new File(fileName).getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new Exception("Could not create directory " + parent);
        }
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                StandardCharsets.ISO_8859_1));
        try {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        } finally {
            writer.close();
        }
    }
}
