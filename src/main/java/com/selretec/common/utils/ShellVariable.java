/*
 * Reads and rewrites one variable in a list of shell-file lines. Both static methods find the last
 * matching assignment with the same pattern, so readVariable and updateVarible always act on the
 * same line. Values are unquoted through StringQuoter when read and quoted again when written. A
 * caller reads the variable, changes it with setValue, then passes it back together with the same
 * list of lines.
 */
package com.selretec.common.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A variable assigned in a shell file such as /etc/default/grub. The value is kept unquoted and is
 * written back with the quotation mark it was read with.
 */
public class ShellVariable {
    private final String name;
    /**
     * '\0' when the value was not quoted, in which case it is written back bare.
     */
    private final char quotationMark;
    private String value;

    private ShellVariable(String name, String value, char quotationMark) {
        this.name = name;
        this.value = value;
        this.quotationMark = quotationMark;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the last assignment of the variable, as the shell would see it, or null if there is
     * none.
     */
    public static ShellVariable readVariable(List<String> lines, String name) {
        int i = findAssignment(lines, name);
        if (i < 0) {
            return null;
        }
        // matches() must run before group() can be read; findAssignment has already shown that
        // this line matches.
        Matcher matcher = assignmentPattern(name).matcher(lines.get(i));
        matcher.matches();
        // For GRUB_CMDLINE_LINUX="quiet splash", group 2 is "\"quiet splash\"", which gives the
        // mark '"' and the value quiet splash.
        String rawValue = matcher.group(2).trim();
        char mark = StringQuoter.getQuotationMark(rawValue);
        return new ShellVariable(name, StringQuoter.unquote(rawValue, mark), mark);
    }

    /**
     * Rewrites the last assignment of the variable with its value. Returns whether the line
     * changed; a variable with no assignment is not added.
     */
    public static boolean updateVarible(List<String> lines, ShellVariable variable) {
        int i = findAssignment(lines, variable.name);
        if (i < 0) {
            return false;
        }
        Matcher matcher = assignmentPattern(variable.name).matcher(lines.get(i));
        matcher.matches();
        // Keeps the original prefix, including indentation and "export", and replaces everything
        // after '=' with the quoted value.
        String line = matcher.group(1) + StringQuoter.quote(variable.value, variable.quotationMark);
        // An unchanged value rebuilds the same line, so the list is left alone and false is
        // returned.
        if (line.equals(lines.get(i))) {
            return false;
        }
        lines.set(i, line);
        return true;
    }

    private static int findAssignment(List<String> lines, String name) {
        Pattern pattern = assignmentPattern(name);
        // Searches from the end, because in the shell a later assignment overrides an earlier one.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (pattern.matcher(lines.get(i)).matches()) {
                return i;
            }
        }
        return -1;
    }

    private static Pattern assignmentPattern(String name) {
        // Group 1 runs from the start of the line through '=', and group 2 is the rest of the
        // line. The name is quoted, so its characters match literally, and a line such as
        // "#NAME=x" does not match.
        return Pattern.compile("(\\s*(?:export\\s+)?" + Pattern.quote(name) + "=)(.*)");
    }
}
