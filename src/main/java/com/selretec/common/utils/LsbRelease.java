/*
 * Fills distributorId and release by reading release files under root in a fixed order. Only when
 * the files leave either field unset does it fall back to lsb_release, run through chroot.
 * fillOsInfo then maps those strings to an OsInfo distributor and major and minor numbers. gather
 * must run first; otherwise fillOsInfo sees nulls and throws.
 */
package com.selretec.common.utils;

import com.selretec.common.OsInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Identifies the distribution and version of the system under root from its release files, or,
 * when it has none that tell, from lsb_release run inside it.
 */
public class LsbRelease {
    /**
     * Matches a major number with an optional minor. "12.3" gives 12 and 3, and "9" gives 9 with
     * no minor.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?");

    private final String root;
    private final Log logger;
    private String distributorId;
    private String release;

    public LsbRelease(String root, Log logger) {
        this.root = root;
        this.logger = logger;
    }

    public void gather(CommandExecutorFactory commandExecutorFactory) throws Exception {
        TextFileReader reader = new BufferedTextFileReader();
        String[] releaseFiles = { "/etc/redhat-release", "/etc/SuSE-release", "/etc/lsb-release",
                "/etc/debian_version" };
        // parse only sets the fields it finds, so a later file can fill a field an earlier one
        // left null. The loop stops as soon as both fields are set.
        for (String releaseFile : releaseFiles) {
            if (new File(root + releaseFile).isFile()) {
                parse(releaseFile, reader.read(root + releaseFile));
                if (distributorId != null && release != null) {
                    break;
                }
            }
        }
        if (distributorId == null || release == null) {
            CommandExecutor executor = commandExecutorFactory.createCommandExecutor();
            // Runs inside root so it reports the system there, not this host. A nonzero exit
            // throws with the executor's description in the message.
            if (executor.exec(Arrays.asList("chroot", root, "lsb_release", "-i", "-r"), null) != 0) {
                throw new SysprepException("Could not identify the Linux distribution at " + root + ": " + executor);
            }
            for (String line : executor.getOutput()) {
                if (line.startsWith("Distributor ID:")) {
                    // Takes the text after the first colon and trims it: "Release:\t12.3" gives
                    // "12.3".
                    distributorId = line.substring(line.indexOf(':') + 1).trim();
                } else if (line.startsWith("Release:")) {
                    release = line.substring(line.indexOf(':') + 1).trim();
                }
            }
        }
        logger.info("  Distribution " + distributorId + ", release " + release);
    }

    private void parse(String releaseFile, List<String> lines) {
        String first = lines.isEmpty() ? "" : lines.get(0);
        if (releaseFile.equals("/etc/redhat-release")) {
            // The whole first line serves as both id and release. fillOsInfo later searches it for
            // a name and the first number: "CentOS release 7.2 (Final)" gives RED_HAT, 7 and 2.
            distributorId = first;
            release = first;
        } else if (releaseFile.equals("/etc/SuSE-release")) {
            distributorId = first;
            String version = null;
            String patchLevel = "0";
            for (String line : lines) {
                if (line.startsWith("VERSION")) {
                    version = line.substring(line.indexOf('=') + 1).trim();
                } else if (line.startsWith("PATCHLEVEL")) {
                    patchLevel = line.substring(line.indexOf('=') + 1).trim();
                }
            }
            // The patch level defaults to 0, so VERSION = 12 with no PATCHLEVEL gives 12.0. No
            // VERSION line leaves release null for a later source to fill.
            release = version == null ? null : version + "." + patchLevel;
        } else if (releaseFile.equals("/etc/lsb-release")) {
            for (String line : lines) {
                if (line.startsWith("DISTRIB_ID=")) {
                    distributorId = StringQuoter.unquote(line.substring("DISTRIB_ID=".length()));
                } else if (line.startsWith("DISTRIB_RELEASE=")) {
                    release = StringQuoter.unquote(line.substring("DISTRIB_RELEASE=".length()));
                }
            }
        } else if (VERSION.matcher(first).lookingAt()) {
            distributorId = "Debian";
            release = first;
        }
    }

    /**
     * Sets distributor, major and minor version; throws when the distribution is not one the
     * sysprep knows.
     */
    public void fillOsInfo(OsInfo osInfo) {
        String id = distributorId == null ? "" : distributorId.toLowerCase(Locale.ROOT);
        OsInfo.Distributor distro;
        // The ids are checked in this order, so an id containing both ubuntu and debian counts as
        // UBUNTU.
        if (id.contains("ubuntu")) {
            distro = OsInfo.Distributor.UBUNTU;
        } else if (id.contains("debian")) {
            distro = OsInfo.Distributor.DEBIAN;
        } else if (id.contains("suse")) {
            distro = OsInfo.Distributor.SUSE;
        } else if (id.contains("red hat") || id.contains("redhat") || id.contains("centos")
                || id.contains("oracle") || id.contains("scientific")) {
            distro = OsInfo.Distributor.RED_HAT;
        } else {
            throw new SysprepException("Unsupported Linux distribution: " + distributorId);
        }
        // find takes the first number anywhere in the release text. A missing minor becomes 0
        // below, while no number at all throws.
        Matcher matcher = VERSION.matcher(release == null ? "" : release);
        if (!matcher.find()) {
            throw new SysprepException("Unknown release of " + distributorId + ": " + release);
        }
        osInfo.setDistro(distro);
        osInfo.setMajor(Integer.parseInt(matcher.group(1)));
        osInfo.setMinor(matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2)));
    }
}
