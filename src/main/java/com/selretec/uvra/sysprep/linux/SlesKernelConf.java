/*
 * Adds module names to the INITRD_MODULES variable of the SUSE kernel sysconfig file under the
 * root. read loads the lines and clears the change flag. addModule edits the last INITRD_MODULES
 * line, or appends one. write saves the lines only if addModule changed something, then clears the
 * flag.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * /etc/sysconfig/kernel configurator. Represents this file on SUSE Linux distributions.
 *
 * 1. Add driver's name to INITRD_MODULES variable.
 *
 */
class SlesKernelConf {
    private static final String   INITRD_MODULES = "INITRD_MODULES";

    private final String         fileName;
    private List<String>         fileContent;
    /**
     * Makes write a no-op unless addModule has changed the lines since the last read or write.
     */
    private boolean              isChanged       = false;

    /**
     *  Filename associated with the file on disk.
     *
     * @param root root directory
     */
    public SlesKernelConf(String root) {
        this.fileName = root + "/etc/sysconfig/kernel";
    }

    public void read(TextFileReader reader) throws Exception {
        this.fileContent = reader.read(this.fileName);
        this.isChanged = false;
    }

    public void write(TextFileWriter writer) throws Exception {
        if (this.isChanged) {
            writer.write(this.fileName, this.fileContent);
            this.isChanged = false;
        }
    }

    public String getFileName() {
        return this.fileName;
    }

    public List<String> getContent() {
        return Collections.unmodifiableList(this.fileContent);
    }

    /**
     * Returns the number of modules actually added. Names already present, or repeated in the
     * input, are skipped. For example, with INITRD_MODULES="ata_piix mptspi" and input [e1000,
     * mptspi, e1000], the count is 1 and the line becomes INITRD_MODULES="ata_piix mptspi e1000".
     * A count of 0 leaves the file and the flag untouched.
     */
    public int addModule(List<String> modules) {
        int count = 0;
        List<String> values = new ArrayList<String>();
        int i = findVariable(INITRD_MODULES);
        boolean found = (i > -1);
        if (found) {
            values = parseVariable(this.fileContent.get(i));
        }
        for (String module : modules) {
            count += addValue(values, module);
        }
        if (count == 0) {
            return 0;
        }
        String line = buildVariable(INITRD_MODULES, values);
        if (found) {
            // Only the last assignment is rewritten; earlier assignments of the variable stay as
            // they are.
            this.fileContent.set(i, line);
        } else {
            if (this.fileContent == null) {
                this.fileContent = new ArrayList<String>();
            }
            this.fileContent.add(line);
        }
        this.isChanged = true;
        return count;
    }

    /**
     * Values are joined with single spaces inside double quotes. An empty list gives NAME="".
     */
    static String buildVariable(String name, List<String> values) {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append("=");
        sb.append('"');
        for (int i = 0; i < values.size(); i++) {
            sb.append(values.get(i));
            if (i != values.size() - 1) {
                sb.append(' ');
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Lines are trimmed before matching, and "=" is appended to the name, so "INITRD_MODULES_X="
     * does not match, and neither does "INITRD_MODULES =" with a space.
     */
    int findVariable(String name) {
        if (this.fileContent == null || this.fileContent.size() == 0) {
            return -1;
        }
        // Search in reverse order, get the last match.
        for (int i = this.fileContent.size() - 1; i >= 0; i--) {
            String line = this.fileContent.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith(name+ "=")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parse line, split name and values, split values to values
     *
     * @param line
     * @return values
     */
    static List<String> parseVariable(String line) {
        List<String> result = new ArrayList<String>();
        // Yields values only when the line splits into exactly two parts. "NAME=" splits into one
        // part, and any extra '=' gives more than two, so both give an empty list.
        String[] fields = line.split("=");
        if (fields.length == 2) {
            result.addAll(parseValues(fields[1]));
        }
        return result;
    }

    /**
     * Split a quoted, whitespace separated value into values
     *
     * @param value
     * @return values
     */
    static List<String> parseValues(String value) {
        List<String> result = new ArrayList<String>();
        // The text between the first and last double quotes is taken, or the whole value if there
        // are none. For "\"a b\"", i is 1 and j is 4, giving [a, b]. Empty quotes make i equal j
        // and return an empty list.
        final int i = value.indexOf('"') + 1;
        int j = value.lastIndexOf('"');
        if (j == -1) {
            j = value.length();
        }
        if (j == i) {
            return result;
        }
        final String[] fields = value.substring(i, j).split("\\s+");
        for (String s : fields) {
            result.add(s);
        }
        return result;
    }

    /**
     * Returns 1 when the value is appended and 0 when it is already present, so addModule can sum
     * the results.
     */
    static int addValue(List<String> values, String value) {
        if (values.contains(value)) {
            return 0;
        } else {
            values.add(value);
            return 1;
        }
    }
}
