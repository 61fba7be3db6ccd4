/*
 * Returns every line of the file in order. readLine strips the terminators \n, \r and \r\n, so a
 * trailing newline adds no empty last line.
 */
package com.selretec.common.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads bytes as ISO-8859-1 so that a file written back keeps every byte it had.
 */
public class BufferedTextFileReader implements TextFileReader {
    @Override
    public List<String> read(String fileName) throws Exception {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                StandardCharsets.ISO_8859_1));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            // Closing in finally releases the file even when reading fails.
            reader.close();
        }
        return lines;
    }
}
