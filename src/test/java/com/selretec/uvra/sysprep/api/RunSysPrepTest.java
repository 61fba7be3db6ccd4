/*
 * Runs RunSysPrep as a child JVM against a real ext4 replica and inspects the files it leaves
 * behind. Each preparation test builds an image through createImage, fills it with distribution
 * files and shell stubs for the boot loader tools, unmounts it with detachImage, runs the tool
 * with command-line options, then remounts the image read-only through mountForCheck to compare
 * contents. The fields dir and loop carry the image from helper to helper and into
 * detachLoopDevice, which undoes whatever was set up. Every command runs through exec, which
 * merges error output into the returned text and asserts the expected exit value.
 */
package com.selretec.uvra.sysprep.api;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * Runs RunSysPrep in its own JVM, since it ends with System.exit; the replicas are ext4 images on
 * loop devices, with host tools and recording stand-ins for the boot loader tools inside.
 */
public class RunSysPrepTest {
    /**
     * Written into fstab and grub.conf and passed as the volume's old identifier; the preparation
     * replaces it with the UUID that blkid reports for the image.
     */
    private static final String OLD_UUID = "11111111-2222-3333-4444-555555555555";
    /**
     * Interface name, MAC, then ipv4 entries as address/netmask[/gateway] and dns4 servers; the
     * tests show the first ipv4 becoming eth0 with its gateway and the second the alias eth0:0.
     */
    private static final String NIC0 = "eth0 de:ad:be:ef:55:66 ipv4=10.20.30.40/255.255.255.0/10.20.30.1"
            + " ipv4=10.20.30.41/255.255.255.0 dns4=10.20.30.2 dns4=10.20.30.3";

    /**
     * Stays null when no image was made, and detachLoopDevice then does nothing.
     */
    private File dir;
    private String loop;

    @Test
    public void rejectsInvalidOptions() throws Exception {
        // Six space-separated fields; the second call drops the sixth and is refused as invalid
        // volume information.
        String vol = "/r ext4 true /dev/null / x";
        assertThat(runSysPrep(1, "-os", "windows", "-cpu", "x64", "-vol", vol), containsString("Unknown OS type: windows"));
        assertThat(runSysPrep(1, "-os", "linux", "-cpu", "x64", "-vol", "/r ext4 true /dev/null /", "-kernelver", "1"),
                containsString("Invalid Linux volume information parameter: /r ext4 true /dev/null /"));
        // An ipv4 entry without a netmask makes the NIC information invalid.
        assertThat(runSysPrep(1, "-os", "linux", "-cpu", "x64", "-vol", vol, "-nic", "eth0 de:ad:be:ef:55:66 ipv4=10.0.0.1"),
                containsString("Invalid Linux NIC information parameter: eth0"));
        // A Linux run that names a boot disk needs -kernelver.
        assertThat(runSysPrep(1, "-os", "linux", "-cpu", "x64", "-vol", vol, "-jobMountPoint", "/r", "-bootDisk", "/dev/null"),
                containsString("Missing -kernelver option."));
    }

    @Test
    public void preparesRedHat6Replica() throws Exception {
        File image = createImage("rootfs");
        write(image, "/etc/passwd", "root:x:0:0:root:/root:/bin/sh", "haldaemon:x:68:68::/:/sbin/nologin");
        write(image, "/etc/group", "root:x:0:", "lock:x:54:", "haldaemon:x:68:");
        write(image, "/etc/redhat-release", "CentOS release 6.10 (Final)");
        write(image, "/etc/fstab", "UUID=" + OLD_UUID + " / ext4 defaults 1 1", "proc /proc proc defaults 0 0");
        String scripts = "/etc/sysconfig/network-scripts/ifcfg-";
        write(image, scripts + "eth0", "DEVICE=eth0", "HWADDR=02:00:00:AA:BB:CC", "ONBOOT=yes", "BOOTPROTO=dhcp");
        // A quoted HWADDR, unlike eth0's plain one.
        write(image, scripts + "eth1", "DEVICE=eth1", "HWADDR=\"02:00:00:AA:BB:DD\"");
        write(image, "/etc/udev/rules.d/70-persistent-net.rules", rule("02:00:00:aa:bb:cc", "eth0"),
                rule("02:00:00:aa:bb:dd", "eth1"));
        String kernel = "\tkernel /boot/vmlinuz-2.6.32-431.el6.x86_64 ro root=UUID=";
        // The grub.conf points at hd1 and carries kernel arguments that the preparation drops.
        write(image, "/boot/grub/grub.conf", "default=0", "splashimage=(hd1,0)/boot/grub/splash.xpm.gz",
                "title CentOS", "\troot (hd1,0)", kernel + OLD_UUID + " rd_LVM_LV=vg0/lv_root console=hvc0 rhgb quiet");
        // A relative link, which must still be a link afterwards.
        Files.createSymbolicLink(new File(image, "boot/grub/menu.lst").toPath(), Paths.get("grub.conf"));
        write(image, "/boot/grub/device.map", "(hd0) /dev/sda");
        byte[] stage2 = new byte[1024];
        System.arraycopy("0.97".getBytes(StandardCharsets.US_ASCII), 0, stage2, 530, 4);
        Files.write(new File(image, "boot/grub/stage2").toPath(), stage2);
        // The stub logs its arguments, answers --version with a GRUB 0.97 banner, and for --batch
        // saves its input to /tmp/grub.in and prints success lines; its paths are inside the
        // replica.
        stub(image, "/bin/grub", "echo \"$*\" >> /tmp/grub.args", "case \"$1\" in",
                "--version) echo 'grub (GNU GRUB 0.97)' ;;", "--batch) cat > /tmp/grub.in; echo ' succeeded'; echo Done. ;;",
                "esac");
        // The UUID mkfs.ext4 gave the image is what fstab and grub.conf must carry afterwards.
        String uuid = detachImage(image);

        // eth1 comes without addresses, and two run-once commands are given, the second containing
        // a space.
        runSysPrep(0, "-os", "linux", "-cpu", "x64", "-kernelver", "2.6.32-431.el6.x86_64", "-jobMountPoint",
                dir + "/replica", "-bootDisk", loop, "-vol", dir + "/replica ext4 true " + loop + " / " + OLD_UUID,
                "-nic", NIC0, "-nic", "eth1 00:00:00:00:00:00", "-runonce", "/usr/local/bin/firstboot.sh",
                "-runonce", "touch /root/booted");

        File check = mountForCheck();
        assertEquals(Arrays.asList("UUID=" + uuid + " / ext4 defaults 1 1", "proc /proc proc defaults 0 0"),
                lines(check, "/etc/fstab"));
        // The keys come out in alphabetical order; dhcp became a static setup from NIC0's first
        // ipv4 and its DNS servers, with the new MAC.
        assertEquals(Arrays.asList("BOOTPROTO=none", "DEVICE=eth0", "DNS1=10.20.30.2", "DNS2=10.20.30.3",
                "GATEWAY=10.20.30.1", "HWADDR=de:ad:be:ef:55:66", "IPADDR=10.20.30.40", "NETMASK=255.255.255.0",
                "ONBOOT=yes"), lines(check, scripts + "eth0"));
        assertEquals(Arrays.asList("DEVICE=eth0:0", "IPADDR=10.20.30.41", "NETMASK=255.255.255.0"),
                lines(check, scripts + "eth0:0"));
        // The interface given without addresses keeps only its DEVICE line.
        assertEquals(Arrays.asList("DEVICE=eth1"), lines(check, scripts + "eth1"));
        // eth0's rule now carries NIC0's MAC and eth1's rule is commented out with "#".
        assertEquals(Arrays.asList(rule("de:ad:be:ef:55:66", "eth0"), "#" + rule("02:00:00:aa:bb:dd", "eth1")),
                lines(check, "/etc/udev/rules.d/70-persistent-net.rules"));
        // Mode, owner and group per directory; for example /var/lock gets group 54 and
        // /var/run/hald owner and group 68, the ids of "lock" and "haldaemon" in the replica's own
        // group and passwd files.
        assertEquals("1777 0 0|555 0 0|775 0 54|750 0 0|700 68 68",
                stat(check, "/tmp", "/proc", "/var/lock", "/var/log/audit", "/var/run/hald"));
        assertTrue(new File(check, "etc/mtab").isFile());
        assertTrue(Files.isSymbolicLink(new File(check, "boot/grub/menu.lst").toPath()));
        // hd1 becomes hd0, the old UUID the new one, and rd_LVM_LV and console=hvc0 leave the
        // kernel line.
        assertEquals(Arrays.asList("default=0", "splashimage=(hd0,0)/boot/grub/splash.xpm.gz", "title CentOS",
                "\troot (hd0,0)", kernel + uuid + " rhgb quiet"), lines(check, "/boot/grub/grub.conf"));
        assertFalse(new File(check, "boot/grub/device.map").exists());
        // grub ran twice: once to ask its version and once in batch mode without floppy probing.
        assertEquals(Arrays.asList("--version", "--batch --no-floppy"), lines(check, "/tmp/grub.args"));
        // The batch input maps the boot disk's loop device to hd7 and installs on it.
        assertEquals(Arrays.asList("device (hd7) " + loop, "root (hd7,0)", "setup (hd7)", "quit"),
                lines(check, "/tmp/grub.in"));
        // Each -runonce value becomes one line of the run-once file, in the order given.
        assertEquals(Arrays.asList("/usr/local/bin/firstboot.sh", "touch /root/booted"),
                lines(check, "/etc/DT/run-once.conf"));
    }

    @Test
    public void aFailedPreparationUnmountsTheReplica() throws Exception {
        detachImage(createImage("rootfs"));
        // an empty replica: no release file says which distribution it holds
        runSysPrep(1, "-os", "linux", "-cpu", "x64", "-kernelver", "2.6.32-431.el6.x86_64", "-jobMountPoint",
                dir + "/replica", "-bootDisk", loop, "-vol", dir + "/replica ext4 true " + loop + " / " + OLD_UUID);
        // mountForCheck asserts that the failing run removed its job mount point and that the
        // image can be mounted again.
        mountForCheck();
    }

    @Test
    public void preparesUbuntu12Replica() throws Exception {
        // The new image is labelled newroot while its fstab still names oldroot, the old
        // identifier given to -vol.
        File image = createImage("newroot");
        write(image, "/etc/passwd", "root:x:0:0:root:/root:/bin/sh");
        write(image, "/etc/group", "root:x:0:", "whoopsie:x:110:");
        write(image, "/etc/lsb-release", "DISTRIB_ID=Ubuntu", "DISTRIB_RELEASE=12.04");
        write(image, "/etc/fstab", "LABEL=oldroot / ext4 errors=remount-ro 0 1");
        write(image, "/etc/network/interfaces", "auto lo", "iface lo inet loopback", "", "auto eth0",
                "iface eth0 inet dhcp");
        write(image, "/etc/resolv.conf", "search example.test", "nameserver 10.0.0.1");
        write(image, "/etc/udev/rules.d/70-persistent-net.rules", rule("02:00:00:aa:bb:cc", "eth0"));
        write(image, "/etc/default/grub", "GRUB_DEFAULT=0", "GRUB_CMDLINE_LINUX=\"console=hvc0 quiet\"");
        write(image, "/boot/grub/grub.cfg", "set root=(hd1,msdos1)");
        write(image, "/boot/grub/device.map", "(hd0) /dev/sda");
        stub(image, "/bin/grub-install", "echo \"$*\" > /tmp/grub-install.args");
        // The stub writes an hd1 root line to the file after -o, and the preparation must then
        // rewrite it to hd0.
        stub(image, "/bin/grub-mkconfig", "echo \"$*\" > /tmp/grub-mkconfig.args", "echo 'set root=(hd1,msdos1)' > \"$2\"");
        detachImage(image);

        runSysPrep(0, "-os", "linux", "-cpu", "x86", "-kernelver", "3.2.0-23-generic", "-jobMountPoint",
                dir + "/replica", "-bootDisk", loop, "-vol", dir + "/replica ext4 true " + loop + " / oldroot",
                "-nic", NIC0, "-nic", "eth1 de:ad:be:ef:55:67 ipv4=192.168.5.5/255.255.255.0");

        File check = mountForCheck();
        assertEquals(Arrays.asList("LABEL=newroot / ext4 errors=remount-ro 0 1"), lines(check, "/etc/fstab"));
        // The interfaces file is rewritten with a blank line after every stanza line group: eth0
        // becomes static from NIC0, its second address the alias eth0:0, and eth1 static from its
        // own ipv4.
        assertEquals(Arrays.asList("auto lo", "", "iface lo inet loopback", "", "auto eth0", "",
                "iface eth0 inet static", "\taddress 10.20.30.40", "\tnetmask 255.255.255.0", "\tgateway 10.20.30.1", "",
                "iface eth0:0 inet static", "\taddress 10.20.30.41", "\tnetmask 255.255.255.0", "",
                "iface eth1 inet static", "\taddress 192.168.5.5", "\tnetmask 255.255.255.0", ""),
                lines(check, "/etc/network/interfaces"));
        // The search line stays while the nameservers are replaced by NIC0's DNS servers.
        assertEquals(Arrays.asList("search example.test", "nameserver 10.20.30.2", "nameserver 10.20.30.3"),
                lines(check, "/etc/resolv.conf"));
        // The old rule is rewritten with NIC0's MAC; eth1 gets no rule.
        assertEquals(Arrays.asList(rule("de:ad:be:ef:55:66", "eth0")),
                lines(check, "/etc/udev/rules.d/70-persistent-net.rules"));
        assertEquals("/run|/run/lock|/media/floppy0", Files.readSymbolicLink(new File(check, "var/run").toPath())
                + "|" + Files.readSymbolicLink(new File(check, "var/lock").toPath()) + "|"
                + Files.readSymbolicLink(new File(check, "media/floppy").toPath()));
        // Mode 3777 and group 110, the id of "whoopsie" in the replica's group file.
        assertEquals("3777 0 110", stat(check, "/var/crash"));
        assertTrue(new File(check, "run").isDirectory());
        assertEquals(Arrays.asList("--no-floppy " + loop), lines(check, "/tmp/grub-install.args"));
        assertEquals(Arrays.asList("-o /boot/grub/grub.cfg"), lines(check, "/tmp/grub-mkconfig.args"));
        assertEquals(Arrays.asList("set root=(hd0,msdos1)"), lines(check, "/boot/grub/grub.cfg"));
        // console=hvc0 leaves the kernel command line while quiet stays.
        assertEquals(Arrays.asList("GRUB_DEFAULT=0", "GRUB_CMDLINE_LINUX=\"quiet\""), lines(check, "/etc/default/grub"));
        assertFalse(new File(check, "boot/grub/device.map").exists());
    }

    @After
    public void detachLoopDevice() throws Exception {
        if (dir == null) {
            return;
        }
        // Any exit value is accepted since each of these may never have been mounted; -R also
        // unmounts anything mounted below the job mount point.
        exec(-1, "umount", "-R", dir + "/replica");
        exec(-1, "umount", dir + "/check");
        exec(-1, "umount", dir + "/image");
        if (loop != null) {
            // The loop device is released only after every mount of it is gone.
            exec(-1, "losetup", "-d", loop);
        }
        // non-recursive deletes: a directory that is still a mount point is left alone
        for (String name : new String[] { "replica", "check", "image", "replica.img", "" }) {
            // The empty name deletes dir itself last, which succeeds only once everything in it
            // has gone.
            new File(dir, name).delete();
        }
    }

    private static String rule(String mac, String name) {
        return "SUBSYSTEM==\"net\", ACTION==\"add\", DRIVERS==\"?*\", ATTR{address}==\"" + mac
                + "\", ATTR{type}==\"1\", KERNEL==\"eth*\", NAME=\"" + name + "\"";
    }

    /**
     * A sparse ext4 image attached to a loop device and mounted for filling, with the tools the
     * sysprep runs inside the replica copied from this host together with their libraries.
     */
    private File createImage(String label) throws Exception {
        // A non-root run is skipped, not failed.
        Assume.assumeTrue("loop devices, mount and chroot need root", "root".equals(System.getProperty("user.name")));
        dir = Files.createTempDirectory("sysprep").toFile();
        File imageFile = new File(dir, "replica.img");
        RandomAccessFile file = new RandomAccessFile(imageFile, "rw");
        // A sparse 64 MiB file, 64 << 20 bytes.
        file.setLength(64 << 20);
        file.close();
        // -F makes mkfs.ext4 write to a regular file without asking.
        exec(0, "mkfs.ext4", "-q", "-F", "-L", label, imageFile.getPath());
        // Attached without a partition scan: the file system fills the whole loop device, which
        // also serves as the boot disk.
        loop = exec(0, "losetup", "--find", "--show", imageFile.getPath()).trim();
        File image = new File(dir, "image");
        image.mkdir();
        exec(0, "mount", loop, image.getPath());
        for (String tool : new String[] { "mkdir", "chown", "chmod", "ln", "cat", "dash" }) {
            // dash is copied in as /bin/sh so the stub scripts' #!/bin/sh line works inside the
            // replica.
            copy("/bin/" + tool, image, "/bin/" + (tool.equals("dash") ? "sh" : tool));
            // ldd lines end with " (0x" and an address; the pattern takes the absolute path before
            // it, and each library is copied to the same path inside the image.
            Matcher matcher = Pattern.compile("(/\\S+) \\(0x").matcher(exec(0, "ldd", "/bin/" + tool));
            while (matcher.find()) {
                copy(matcher.group(1), image, matcher.group(1));
            }
        }
        return image;
    }

    /**
     * Unmounts the filled image, leaving it attached, and returns its UUID.
     */
    private String detachImage(File image) throws Exception {
        exec(0, "umount", image.getPath());
        // -c /dev/null bypasses blkid's cache so the new file system's UUID is read from the
        // device.
        return exec(0, "blkid", "-c", "/dev/null", "-s", "UUID", "-o", "value", loop).trim();
    }

    private File mountForCheck() throws Exception {
        assertFalse("the job mount point is left behind", new File(dir, "replica").exists());
        File check = new File(dir, "check");
        check.mkdir();
        // Mounted read-only so checking cannot change the replica.
        exec(0, "mount", "-o", "ro", loop, check.getPath());
        return check;
    }

    private static void copy(String source, File root, String target) throws Exception {
        Path path = new File(root, target).toPath();
        Files.createDirectories(path.getParent());
        // COPY_ATTRIBUTES keeps the executable bits of the copied tools and libraries.
        Files.copy(Paths.get(source), path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    private static void write(File root, String name, String... lines) throws Exception {
        Path path = new File(root, name).toPath();
        Files.createDirectories(path.getParent());
        Files.write(path, Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    private static void stub(File root, String name, String... lines) throws Exception {
        List<String> script = new ArrayList<String>(Arrays.asList(lines));
        script.add(0, "#!/bin/sh");
        write(root, name, script.toArray(new String[0]));
        // Executable for every user, not only the owner.
        new File(root, name).setExecutable(true, false);
    }

    private static List<String> lines(File root, String name) throws Exception {
        return Files.readAllLines(new File(root, name).toPath(), StandardCharsets.UTF_8);
    }

    private static String stat(File root, String... names) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("stat", "-c", "%a %u %g"));
        for (String name : names) {
            command.add(root + name);
        }
        // For example "/tmp" and "/proc" yield "1777 0 0|555 0 0": one "mode uid gid" line per
        // name, joined with "|".
        return exec(0, command.toArray(new String[0])).trim().replace('\n', '|');
    }

    private static String runSysPrep(int exitValue, String... args) throws Exception {
        // The same Java installation and class path as the test, in a JVM of its own because
        // RunSysPrep ends with System.exit.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), RunSysPrep.class.getName()));
        command.addAll(Arrays.asList(args));
        return exec(exitValue, command.toArray(new String[0]));
    }

    /**
     * Runs the command and returns its output and error; a negative exit value accepts any.
     */
    private static String exec(int exitValue, String... command) throws Exception {
        // Error output is merged so messages such as "Unknown OS type" show up in the returned
        // text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waiting, so a full pipe cannot block the process.
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        int actual = process.waitFor();
        if (exitValue >= 0) {
            // A mismatch reports the command and everything it printed.
            assertEquals(Arrays.asList(command) + "\n" + output, exitValue, actual);
        }
        return output;
    }
}
