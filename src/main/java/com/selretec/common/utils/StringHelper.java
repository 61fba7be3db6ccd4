/*
 * Static string helpers: deleting every match of a pattern from a StringBuilder in place, and
 * decoding byte buffers that end in NUL.
 */
package com.selretec.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringHelper {
    private StringHelper() {
    }

    /**
     * Deletes every match of the pattern and returns whether there was any.
     */
    public static boolean deleteAll(StringBuilder sb, Pattern pattern) {
        boolean isDeleted = false;
        Matcher matcher = pattern.matcher(sb);
        while (matcher.find()) {
            sb.delete(matcher.start(), matcher.end());
            isDeleted = true;
            // The matcher starts again on the changed builder after each deletion, so text joined
            // by a deletion can match in turn; deleting "ab" from "aabb" leaves "ab", and then an
            // empty builder.
            matcher = pattern.matcher(sb);
        }
        return isDeleted;
    }

    /**
     * Decodes the bytes up to the first NUL.
     */
    public static String decodeCString(byte[] bytes) {
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        // ISO-8859-1 maps each byte to exactly one char, so decoding cannot fail; an array with no
        // NUL is decoded whole.
        return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
    }
}
