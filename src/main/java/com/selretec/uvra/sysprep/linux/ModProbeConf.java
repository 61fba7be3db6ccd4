/*
 * Holds the lines of a replica's /etc/modprobe.conf in memory and edits its SCSI host adapter and
 * ethernet alias lines. read loads the file and must come before any other call, since the list is
 * null until then. The edit methods change the list and mark it changed, and write saves it only
 * after such a change. Module counts are cached in fields and refreshed by each remove or add.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ModProbeConf {

    private final String fileName;
    private final String ALIAS_SCSI_HBA = "alias scsi_hostadapter";
    private final String ALIAS_ETHERNET = "alias eth";
    private List<String> fileContent;
    /**
     * -1 marks a count not yet taken; the getters then count matching lines once and cache the
     * result.
     */
    private int numberOfHbas = -1;
    private int numberOfNics = -1;
    private boolean isChanged = false;

    public ModProbeConf(String root) {
        fileName = root + "/etc/modprobe.conf";
    }

    /**
     * The list from the reader is edited in place, so it must support removal and addition.
     */
    public void read(TextFileReader reader) throws Exception {
        fileContent = reader.read(fileName);
        numberOfHbas = -1;
        isChanged = false;
    }

    public void write(TextFileWriter writer) throws Exception {
        if (isChanged) {
            writer.write(fileName, fileContent);
            isChanged = false;
        }
    }

    public List<String> getContent() {
        return Collections.unmodifiableList(fileContent);
    }

    public int removeAllScsiHbaModules() {
        numberOfHbas = removeAllModulesByAlias(ALIAS_SCSI_HBA);
        return numberOfHbas;
    }

    public int addScsiHbaModules(String[] modules) {
        numberOfHbas = addModulesByAlias(ALIAS_SCSI_HBA, -1, modules);
        return numberOfHbas;
    }

    public int getNumberOfHbas() {
        if (numberOfHbas != -1) {
            return numberOfHbas;
        }

        numberOfHbas = getNumberOfModulesByAlias(ALIAS_SCSI_HBA);
        return numberOfHbas;
    }

    public int removeAllNicModules() {
        numberOfNics = removeAllModulesByAlias(ALIAS_ETHERNET);
        return numberOfNics;
    }

    public int addNicModules(String module, int count) {
        String[] modules = new String[count];
        for (int i = 0; i < count; ++i) {
            modules[i] = module;
        }

        return addNicModules(modules);
    }

    public int addNicModules(String[] modules) {
        numberOfNics = addModulesByAlias(ALIAS_ETHERNET, 0, modules);
        return numberOfNics;
    }

    public int getNumberOfNics() {
        if (numberOfNics != -1) {
            return numberOfNics;
        }

        numberOfNics = getNumberOfModulesByAlias(ALIAS_ETHERNET);
        return numberOfNics;
    }

    /**
     * Drops every line that begins with the alias after trimming, so indented lines and numbered
     * aliases such as alias eth1 match too; 0 is returned because none remain.
     */
    private int removeAllModulesByAlias(String alias) {
        Iterator<String> iterator = fileContent.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().trim().startsWith(alias)) {
                iterator.remove();
                isChanged = true;
            }
        }

        return 0;
    }

    /**
     * Numbers new lines from the current count. With aliasStartNumber -1, the first line of an
     * empty set gets no number, so HBA modules a and b give alias scsi_hostadapter a and alias
     * scsi_hostadapter1 b; with 0, every line is numbered, as in alias eth0 and alias eth1.
     * Returns the new total.
     */
    private int addModulesByAlias(String alias, int aliasStartNumber, String[] modules) {
        int count = getNumberOfModulesByAlias(alias);

        for (String module : modules) {
            String line = alias;
            if (count != 0 || aliasStartNumber != -1) {
                line += count;
            }

            line = line + ' ' + module;
            fileContent.add(line);
            isChanged = true;
            ++count;
        }

        return count;
    }

    private int getNumberOfModulesByAlias(String alias) {
        int count = 0;
        for (String line : fileContent) {
            if (line.trim().startsWith(alias)) {
                ++count;
            }
        }

        return count;
    }
}
