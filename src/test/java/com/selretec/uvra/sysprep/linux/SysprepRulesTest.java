/*
 * Exercises the config-file rewrites a replica needs before it boots: fstab device names, SLES and
 * Debian network configs, udev persistent names, GRUB legacy kernel lines and the GRUB2 command
 * line. Each test lays out input files with write() under a fresh temporary folder standing in for
 * the system root, runs the class under test against root(), and compares read() output line by
 * line. Paths are joined by plain string concatenation, so every name passed to the helpers starts
 * with "/". Several tests run an update a second time and expect false, so a repeat run must
 * report no change.
 */
package com.selretec.uvra.sysprep.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selretec.common.utils.BlkidEntry;
import com.selretec.common.utils.BufferedTextFileReader;
import com.selretec.common.utils.BufferedTextFileWriter;
import com.selretec.common.utils.Fstab;
import com.selretec.common.utils.SourceVolumeInfoLinux;
import com.selretec.uvra.sysprep.api.NetworkSettings;
import com.selretec.uvra.sysprep.api.ServerNicInfoLinux;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file edits a replica's boot rests on, on files under a temporary root.
 */
public class SysprepRulesTest {
    /**
     * Passed to Grub, Grub2 and each InterfaceConfig through setLog.
     */
    private static final Log LOG = LogFactory.getLog(SysprepRulesTest.class);
    /**
     * Lowercase here; the udev test writes it uppercase and still expects a match.
     */
    private static final String OLD_MAC = "02:00:00:aa:bb:cc";
    private static final String NEW_MAC = "de:ad:be:ef:55:66";

    /**
     * JUnit creates a new empty folder for each test and deletes it afterwards, so no test sees
     * another's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fstabNamesTheNewDevicesTheWayEachEntryDid() throws Exception {
        // The comment line mentions old-root but is expected back unchanged. Entries name their
        // devices by UUID, LABEL or plain device path, one style each.
        String fstab = write("/etc/fstab", "# comment UUID=old-root", "UUID=old-root / ext4 defaults 1 1",
                "LABEL=boot\t/boot\text4 defaults 1 2", "UUID=old-swap swap swap defaults 0 0",
                "UUID=old-swap2 swap swap defaults 0 0", "/dev/sdb1 /data ext4 defaults 0 0");
        // volumeName carries the mount point and deviceName the name the fstab entry used. /srv
        // has no entry, and the expected output gains no line for it.
        List<SourceVolumeInfoLinux> volumes = Arrays.asList(volume("/dev/loop1", "/", "old-root"),
                volume("/dev/loop2", "/boot", "sda1"), volume("/dev/loop3", "swap", "old-swap2"),
                volume("/dev/loop4", "/data", "/dev/sdb1"), volume("/dev/loop5", "/srv", "gone"));
        Map<String, BlkidEntry> blkidTable = new HashMap<String, BlkidEntry>();
        // Each row gives the device, then the value expected in UUID= entries, then the value
        // expected in LABEL= entries. A null marks a volume with no label.
        for (String[] entry : new String[][] { { "/dev/loop1", "new-root", null }, { "/dev/loop2", "u2", "newboot" },
                { "/dev/loop3", "new-swap2", null }, { "/dev/loop4", "u4", null }, { "/dev/loop5", "u5", null } }) {
            blkidTable.put(entry[0], new BlkidEntry(entry[0], entry[1], entry[2]));
        }

        // true because entries changed; the second call at 61 finds them already current and
        // returns false.
        assertTrue(updateFstab(fstab, volumes, blkidTable));
        // /boot keeps its LABEL form with the new label. Only the swap entry whose UUID matches a
        // volume is rewritten, so old-swap stays. The /dev/sdb1 path is left as written.
        assertEquals(Arrays.asList("# comment UUID=old-root", "UUID=new-root / ext4 defaults 1 1",
                "LABEL=newboot\t/boot\text4 defaults 1 2", "UUID=old-swap swap swap defaults 0 0",
                "UUID=new-swap2 swap swap defaults 0 0", "/dev/sdb1 /data ext4 defaults 0 0"), read(fstab));
        assertFalse(updateFstab(fstab, volumes, blkidTable));
    }

    @Test
    public void slesConfigIsRenamedToTheDeviceWithNewAddressesRouteAndDns() throws Exception {
        String dir = "/etc/sysconfig/network/";
        // Files are keyed by old MAC and must end up renamed to the interface name. IPADDR_1 and
        // LABEL_1 are expected to be dropped.
        write(dir + "ifcfg-eth-id-" + OLD_MAC, "BOOTPROTO='dhcp'", "LLADDR='" + OLD_MAC + "'", "IPADDR_1='1.1.1.1'",
                "LABEL_1='1'");
        write(dir + "ifroute-eth-id-" + OLD_MAC, "default 10.0.0.1 - -", "10.1.0.0 10.0.0.254 255.255.0.0 eth0");
        write("/etc/resolv.conf", "nameserver 10.0.0.2", "search example.test");
        ServerNicInfoLinux nic = new ServerNicInfoLinux("eth0", NEW_MAC, OLD_MAC);
        // The first address becomes IPADDR and supplies the default gateway; the second becomes
        // IPADDR_0 with LABEL_0. Its null gateway adds no route.
        nic.setIpv4NetworkSettings(new NetworkSettings(Arrays.asList(
                new NetworkSettings.IpSettings("10.20.30.40", "255.255.255.0", "10.20.30.1"),
                new NetworkSettings.IpSettings("10.20.30.41", "255.255.0.0", null)), Arrays.asList("10.20.30.2")));

        update(new IfcfgSles(root(), Arrays.asList(nic)));

        // Keys come out sorted, with BOOTPROTO switched from dhcp to static.
        assertEquals(Arrays.asList("BOOTPROTO='static'", "IPADDR='10.20.30.40'", "IPADDR_0='10.20.30.41'", "LABEL_0='0'",
                "LLADDR='" + NEW_MAC + "'", "NETMASK='255.255.255.0'", "NETMASK_0='255.255.0.0'", "STARTMODE='auto'"),
                read(dir + "ifcfg-eth0"));
        // Only the default route takes the new gateway; the static eth0 route is kept.
        assertEquals(Arrays.asList("default 10.20.30.1 - -", "10.1.0.0 10.0.0.254 255.255.0.0 eth0"),
                read(dir + "ifroute-eth0"));
        assertFalse(new File(root() + dir + "ifcfg-eth-id-" + OLD_MAC).exists());
        assertFalse(new File(root() + dir + "ifroute-eth-id-" + OLD_MAC).exists());
        // The search line is kept ahead of the replaced nameserver.
        assertEquals(Arrays.asList("search example.test", "nameserver 10.20.30.2"), read("/etc/resolv.conf"));
    }

    @Test
    public void debianInterfacesGetDnsInStanzasWhenResolvconfIsInstalled() throws Exception {
        // An empty file at this path is all the test provides to show resolvconf is installed.
        write("/sbin/resolvconf");
        write("/etc/resolv.conf", "nameserver 10.0.0.2");
        write("/etc/network/interfaces", "source /etc/network/interfaces.d/*", "auto eth0", "mapping eth1",
                "\tscript /bin/map", "iface eth0 inet dhcp", "\tup route add -net 10.9.0.0/16 dev eth0",
                "\thwaddress ether " + OLD_MAC);
        // No old MAC is given, yet the hwaddress line is still expected to take NEW_MAC.
        ServerNicInfoLinux nic = new ServerNicInfoLinux("eth0", NEW_MAC);
        nic.setIpv4NetworkSettings(new NetworkSettings(Arrays.asList(
                new NetworkSettings.IpSettings("10.20.30.40", "255.255.255.0", "10.20.30.1")),
                Arrays.asList("10.20.30.2", "10.20.30.3")));

        update(new NetworkInterfaces(root(), Arrays.asList(nic)));

        // The mapping stanza comes back commented out line by line, and stanzas are separated by
        // blank lines. The iface stanza keeps its up and hwaddress lines and gains address,
        // netmask, gateway and DNS lines at its end.
        assertEquals(Arrays.asList("source /etc/network/interfaces.d/*", "", "auto eth0", "", "#mapping eth1",
                "#\tscript /bin/map", "", "iface eth0 inet static", "\tup route add -net 10.9.0.0/16 dev eth0",
                "\thwaddress ether " + NEW_MAC, "\taddress 10.20.30.40", "\tnetmask 255.255.255.0",
                "\tgateway 10.20.30.1", "\tdns-nameservers 10.20.30.2 10.20.30.3", ""),
                read("/etc/network/interfaces"));
        // With resolvconf present, DNS goes into the stanza and resolv.conf stays untouched.
        assertEquals(Arrays.asList("nameserver 10.0.0.2"), read("/etc/resolv.conf"));
    }

    @Test
    public void sles10PersistentNamesGetTheNewMac() throws Exception {
        String rules = "/etc/udev/rules.d/30-net_persistent_names.rules";
        // %%k formats to a literal %k, while each %s takes the MAC and then the name.
        String rule = "SUBSYSTEM==\"net\", ACTION==\"add\", SYSFS{address}==\"%s\", IMPORT=\"/lib/udev/rename_netiface %%k %s\"";
        write(rules, String.format(rule, "02:00:00:AA:BB:CC", "eth0"), String.format(rule, "02:00:00:aa:bb:dd", "eth1"));

        // The MAC is given uppercase but is expected written in NEW_MAC's lowercase form. The eth1
        // rule stays as it was.
        new PersistentNetRules(root(), "/etc/udev/rules.d", true).updateFile(Arrays.asList(
                new ServerNicInfoLinux("eth0", "DE:AD:BE:EF:55:66")));

        assertEquals(Arrays.asList(String.format(rule, NEW_MAC, "eth0"), String.format(rule, "02:00:00:aa:bb:dd", "eth1")),
                read(rules));
    }

    @Test
    public void grubLegacyKernelLinesFollowTheRootDevice() throws Exception {
        write("/boot/grub/menu.lst", "# root (hd1,0) root=LABEL=oldroot", "\troot (hd2,1)",
                "\tkernel /vmlinuz ro root='LABEL=oldroot' console=hvc1 quiet",
                "\tkernel /vmlinuz ro root=/dev/sda2 rd_LVM_LV=vg/root rd_LVM_LV=vg/swap");
        Grub grub = new Grub(root(), LOG, null, new BlkidEntry("/dev/loop1", "u1", "newroot"));
        grub.readConfigFile(new BufferedTextFileReader());

        // Arguments 0, 0 lead to root (hd0,0) replacing (hd2,1). Quotes around the LABEL value
        // survive. console=hvc1 and both rd_LVM_LV options are expected to be removed, and the
        // comment line is left alone.
        assertTrue(grub.updateConfigContent(0, 0));
        assertEquals(Arrays.asList("# root (hd1,0) root=LABEL=oldroot", "\troot (hd0,0)",
                "\tkernel /vmlinuz ro root='LABEL=newroot' quiet", "\tkernel /vmlinuz ro root=/dev/sda2"),
                grub.getConfigContent());

        // A blkid entry with a null label cannot satisfy root=LABEL=, so the update must throw
        // with the message checked below.
        grub = new Grub(root(), LOG, null, new BlkidEntry("/dev/loop1", "u1", null));
        grub.readConfigFile(new BufferedTextFileReader());
        try {
            grub.updateConfigContent(0, 0);
            fail("a label is needed for root=LABEL=");
        } catch (Exception e) {
            assertEquals("Could not find blkid for /dev/loop1", e.getMessage());
        }
    }

    @Test
    public void grub2CommandLineLosesTheHvcConsoleKeepingItsQuotes() throws Exception {
        // The export prefix and single quotes must survive while the console option is removed.
        String defaults = write("/etc/default/grub", "GRUB_TIMEOUT=5",
                "export GRUB_CMDLINE_LINUX='console=hvc0 rd.lvm.lv=vg/root'");
        Grub2 grub2 = new Grub2(root(), LOG, null, "grub2");

        assertTrue(grub2.updateGrubCmdlineLinux(new BufferedTextFileReader(), new BufferedTextFileWriter()));
        assertEquals(Arrays.asList("GRUB_TIMEOUT=5", "export GRUB_CMDLINE_LINUX='rd.lvm.lv=vg/root'"), read(defaults));
        // Repeating the update on the rewritten file must report no change.
        assertFalse(grub2.updateGrubCmdlineLinux(new BufferedTextFileReader(), new BufferedTextFileWriter()));
    }

    private static SourceVolumeInfoLinux volume(String device, String volumeName, String deviceName) {
        SourceVolumeInfoLinux volume = new SourceVolumeInfoLinux(null, "ext4", true, device);
        volume.setVolumeName(volumeName);
        volume.setDeviceName(deviceName);
        return volume;
    }

    /**
     * Runs read, parse, update and write in that order and writes even when nothing changed. It
     * returns update's result, not a file comparison.
     */
    private boolean updateFstab(String name, List<SourceVolumeInfoLinux> volumes, Map<String, BlkidEntry> blkidTable)
            throws Exception {
        Fstab fstab = new Fstab(root() + name);
        fstab.read(new BufferedTextFileReader());
        fstab.parse();
        boolean isChanged = fstab.update(volumes, blkidTable);
        fstab.write(new BufferedTextFileWriter());
        return isChanged;
    }

    private static void update(InterfaceConfig config) {
        // Logging is set before update runs.
        config.setLog(LOG, "  ");
        config.update(new BufferedTextFileReader(), new BufferedTextFileWriter());
    }

    private String root() {
        // getPath has no trailing separator, so the names joined to it supply the leading "/".
        return folder.getRoot().getPath();
    }

    /**
     * Creates missing parent folders and ends each line with a line separator. With no lines it
     * leaves an empty file. It returns the relative name so callers can pass it straight to read.
     */
    private String write(String name, String... lines) throws Exception {
        Path path = new File(root() + name).toPath();
        Files.createDirectories(path.getParent());
        Files.write(path, Arrays.asList(lines), StandardCharsets.UTF_8);
        return name;
    }

    private List<String> read(String name) throws Exception {
        // readAllLines strips line terminators, so expected lists hold bare lines.
        return Files.readAllLines(new File(root() + name).toPath(), StandardCharsets.UTF_8);
    }
}
