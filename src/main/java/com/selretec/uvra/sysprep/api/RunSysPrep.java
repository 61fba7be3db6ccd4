/*
 * Parses the command line for a system-preparation run, fills a job context from it, and for Linux
 * drives the preparation steps against the replica. main builds the option set, parses it with
 * GnuParser, then checks OS, CPU, hypervisor type and hypervisor version in that order, and exits
 * with status 1 at the first bad value. Linux-only values (volumes, NICs, kernel, job mount point,
 * boot disk) are parsed into the context's Linux part before the replica file systems are mounted.
 * The preparation step runs between mount and unmount, and the image rebuild runs after the
 * unmount. The exit status is 0 only when both steps succeed.
 */
package com.selretec.uvra.sysprep.api;

import com.selretec.common.OsInfo;
import com.selretec.common.utils.SourceVolumeInfoLinux;
import com.selretec.uvra.sysprep.linux.DefaultLinuxSysprepHandler;
import com.selretec.uvra.sysprep.linux.LinuxSysprepHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.LogFactory;

public class RunSysPrep
{
    /**
     * Declares every option the tool accepts. Missing required options (os, cpu, vol) make parse
     * fail, while the Linux-only values that are later demanded are declared optional here and
     * checked in parseOptionsLinux.
     */
    private static Options setUpOptions()
    {
        Options opts = new Options();

        opts.addOption(new Option("help", "print this message"));

        // OptionBuilder keeps its settings in static state that create() consumes and resets, so
        // each group of calls must stay together and end in create() before the next option is
        // described.
        OptionBuilder.isRequired();
        OptionBuilder.withArgName("ostype");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("the OS type, either windows or linux");
        opts.addOption(OptionBuilder.create("os"));

        OptionBuilder.isRequired();
        OptionBuilder.withArgName("cputype");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("the OS CPU type, either x86 or x64");
        opts.addOption(OptionBuilder.create("cpu"));

        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("osver");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The OS version, i.e., 5.3");
        opts.addOption(OptionBuilder.create("ver"));

        OptionBuilder.isRequired();
        OptionBuilder.withArgName("volumeinfo");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("the source volume info");
        opts.addOption(OptionBuilder.create("vol"));

        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("nicinfo");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("the NIC info");
        opts.addOption(OptionBuilder.create("nic"));

        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("true/false");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optional V2V. Default false");
        opts.addOption(OptionBuilder.create("v2v"));

        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("hyporvisortype");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optional hypervisor type, either esx or hyper-v. Default esx");
        opts.addOption(OptionBuilder.create("vmm"));

        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("hyporvisortype");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optional hypervisor version, i.e., 4.0. Default 4.0");
        opts.addOption(OptionBuilder.create("vmmver"));

        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("windir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optional Windows directory at source, default C:\\Windows");
        opts.addOption(OptionBuilder.create("windir"));

        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("config string");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optional boot.ini config string");
        opts.addOption(OptionBuilder.create("bootini"));

        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("runonce");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optional runonce programs at replica startup");
        opts.addOption(OptionBuilder.create("runonce"));

        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("true/false");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optional domain controller. Default false");
        opts.addOption(OptionBuilder.create("dc"));

        // The Linux options go into the same set, so one parse covers both the shared and the
        // Linux options.
        setUpLinuxOptions(opts);

        return opts;
    }

    private static void setUpLinuxOptions(Options opts)
    {
        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("initrd image file with absolute path");
        opts.addOption(OptionBuilder.create("initrd"));

        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("version");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("kernel version, as in 'uname -r', e.g. 2.6.18-194.el5l");
        opts.addOption(OptionBuilder.create("kernelver"));

        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("jobMountPoint");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Job mount point");
        opts.addOption(OptionBuilder.create("jobMountPoint"));

        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("bootDisk");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Boot Device");
        opts.addOption(OptionBuilder.create("bootDisk"));
    }

    /**
     * Every failure path prints a message and calls System.exit(1); the return statements after
     * those calls are never reached at run time.
     */
    public static void main(String[] args)
    {
        JobContextImpl jContext;
        Options options = setUpOptions();
        CommandLineParser parser = new GnuParser();
        CommandLine line = null;
        try
        {
            // GnuParser throws ParseException for an unknown option, a missing argument or a
            // missing required option such as -vol, and that leads to the usage text below.
            line = parser.parse(options, args);
        }
        catch (ParseException e)
        {
            System.err.println(e.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("java com.selretec.uvra.sysprep.api.RunSysPrep [options]", options);
            System.out.println("Examples:\n"
                    + "  RunSysPrep -cpu x64 -os windows -ver 5.2 -windir C:\\Windows -vol \"/dev/sdc c: c:\\dt\\c\"");
            System.exit(1);
            return;
        }

        String os = line.getOptionValue("os");
        // Only "linux", in any case, yields a context; any other value exits with status 1.
        if (os.equalsIgnoreCase("linux"))
        {
            jContext = JobContextImpl.newLinuxContext();
        }
        else
        {
            System.err.println("Unknown OS type: " + os);
            System.exit(1);
            return;
        }
        OsInfo osi = jContext.getOsInfo();

        // The CPU value maps case-insensitively onto the architecture: x86 becomes X86_32 and x64
        // becomes X86_64.
        String cpu = line.getOptionValue("cpu");
        if (cpu.equalsIgnoreCase("x86"))
            osi.setArch(OsInfo.OsArch.X86_32);
        else if (cpu.equalsIgnoreCase("x64"))
            osi.setArch(OsInfo.OsArch.X86_64);
        else
        {
            System.err.println("Unknown CPU type: " + cpu);
            System.exit(1);
            return;
        }

        // Without -vmm the value is esx; hyper-v is the only other accepted value.
        String vmm = line.getOptionValue("vmm", "esx");

        if (vmm.equalsIgnoreCase("esx"))
            osi.setHyperVisor(OsInfo.HyperVisor.ESX);
        else if (vmm.equalsIgnoreCase("hyper-v"))
            osi.setHyperVisor(OsInfo.HyperVisor.HYPER_V);
        else
        {
            System.err.println("Unknown hypervisor type: " + vmm);
            System.exit(1);
            return;
        }

        try
        {
            // The version must have the form major.minor. "4.0" splits on the dot into ["4","0"],
            // giving major 4 and minor 0. "4" yields one element, so reading index 1 throws and
            // the catch exits; a non-numeric part fails in parseInt the same way.
            String[] vmmver = line.getOptionValue("vmmver", "4.0").split("\\.");
            osi.setHyperVisorMajor(Integer.parseInt(vmmver[0]));
            osi.setHyperVisorMinor(Integer.parseInt(vmmver[1]));
        }
        catch (Exception e)
        {
            System.err.println("Invalid hypervisor version parameter: " + line.getOptionValue("vmmver", "4.0"));
            System.exit(1);
            return;
        }

        jContext.setLogger(LogFactory.getLog("com.selretec.uvra.sysprep"));
        // Boolean.valueOf is true only for "true" in any case, so a value such as "yes" means
        // false; the same holds for -dc below.
        jContext.setV2V(Boolean.valueOf(line.getOptionValue("v2v", "false")));

        // Only a true -dc changes the product type; otherwise the context keeps the type it
        // started with.
        if (Boolean.valueOf(line.getOptionValue("dc", "false")))
            osi.setProductType(OsInfo.OsProductType.DOMAIN_CONTROLLER);

        // The type comes from the context built from -os above; any type without a case here
        // raises IllegalArgumentException.
        switch (jContext.getOsInfo().getType())
        {
            case LINUX:
                // Linux values are parsed and stored first, so a bad or missing Linux option exits
                // before anything is mounted.
                parseOptionsLinux(line, jContext);

                // The replica file systems are mounted before the factory runs, and are unmounted
                // after doIt() returns or throws.
                mountReplicaFileSystems(jContext);

                // One factory is built from the context and used for both the preparation step and
                // the later image rebuild.
                PortabilityFactory factory = new PortabilityFactory(jContext);
                try
                {
                    // The unmount follows doIt inside the same try, so a failure in either one
                    // lands in the catch below.
                    factory.prepareVmForBooting().doIt();
                    unmountReplicaFileSystems(jContext);
                }
                catch (Exception e)
                {
                    // On failure an unmount is attempted, a second time if the first unmount was
                    // what failed. Its own error is only printed so that the exit still happens,
                    // and status 1 ends the run before the rebuild.
                    e.printStackTrace();
                    try
                    {
                        unmountReplicaFileSystems(jContext);
                    }
                    catch (Exception ue)
                    {
                        ue.printStackTrace();
                    }
                    System.exit(1);
                }
                try
                {
                    // The rebuild runs only after the replica file systems have been unmounted,
                    // and exit status 0 is reached only if it completes.
                    factory.prepapreVm().rebuildImage();
                    System.exit(0); // success
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    System.exit(1);
                }
                return;

        default:
            throw new IllegalArgumentException(
                    "Unknow OS type: " + jContext.getOsInfo().getType());
        }

    }

    /**
     * Builds a new handler, binds it to the given context and asks it to mount. Mount and unmount
     * therefore use separate handler objects bound to the same context.
     */
    private static void mountReplicaFileSystems(JobContext jContext)
    {
        LinuxSysprepHandler sysprepHandler = new DefaultLinuxSysprepHandler();
        sysprepHandler.setJobContext(jContext);

        sysprepHandler.mountReplicaFileSystems();

    }

    /**
     * Counterpart of mountReplicaFileSystems: a fresh handler bound to the same context performs
     * the unmount.
     */
    private static void unmountReplicaFileSystems(JobContext jContext)
    {

        LinuxSysprepHandler sysprepHandler = new DefaultLinuxSysprepHandler();
        sysprepHandler.setJobContext(jContext);
        sysprepHandler.unmountReplicaFileSystems();

    }

    /**
     * Reads the Linux-only options into the context's Linux part: volumes and NICs first, then
     * initrd, kernel version, run-once entries, job mount point and boot disk. Any invalid or
     * missing required value prints a message and exits with status 1 instead of returning to
     * main.
     */
    private static void parseOptionsLinux(CommandLine line,
            JobContext jobContext)
    {
        JobContextLinux contextLinux = jobContext.getContextLinux();

        List<SourceVolumeInfoLinux> volumesInfo = new ArrayList<SourceVolumeInfoLinux>();
        // -vol is required, so parse has already failed if it is absent and volumes is not null
        // here.
        String[] volumes = line.getOptionValues("vol");

        for (String volume : volumes)
        {
            // Fields are split on runs of whitespace and must number exactly six. "/mnt/boot ext3
            // true /dev/sdd1 /boot boot" gives appliance mount point /mnt/boot, type ext3,
            // replicated flag true, appliance device /dev/sdd1, source volume name /boot and
            // source device name boot. A value with leading spaces produces an empty first field,
            // making seven, and is rejected.
            String[] volumeInfoFields = volume.split("[\\s]+");
            if (volumeInfoFields.length != 6)
            {
                System.err.println("Invalid Linux volume information parameter: "
                        + volume);
                System.err
                        .println("\nA valid Linux volume information parameter should have quoted\n"
                                + "mount point(on appliance), file system type, replicated flag, device name(on appliance), volume name (mount point as in source fstab), device name(as in source fstab, the part after =, or whole)\n"
                                + "seperated by space. Examples:\n"
                                + "  -vol \"/mnt/ ext3 true /dev/sdc1 / bb405a51-fe2c-4fc5-89d7-a32dcc5493f4\""
                                + "  -vol \"/mnt/boot ext3 true /dev/sdd1 /boot boot\"");
                System.exit(1);
                return;
            }
            // The replicated flag goes through Boolean.valueOf, so anything other than "true" in
            // any case is stored as false.
            SourceVolumeInfoLinux volumeInfo = new SourceVolumeInfoLinux(
                    volumeInfoFields[0], volumeInfoFields[1], Boolean
                            .valueOf(volumeInfoFields[2]), volumeInfoFields[3]);
            volumeInfo.setVolumeName(volumeInfoFields[4]);
            volumeInfo.setDeviceName(volumeInfoFields[5]);
            volumesInfo.add(volumeInfo);
        }
        // The list is stored in the context only after every volume entry has parsed.
        contextLinux.setSourceVolumes(volumesInfo);

        List<ServerNicInfoLinux> nicsInfo = new ArrayList<ServerNicInfoLinux>();
        // -nic is optional: if none is given, only a warning is printed and an empty NIC list is
        // stored.
        String[] nicOptions = line.getOptionValues("nic");
        if (nicOptions == null)
        {
            // may not have any NIC info
            System.out.println("Warning: no NIC information specified.");
        }
        else
        {
            for (String nicOption : nicOptions)
            {
                // Declared inside the loop body before the try, so the catch can also quote it in
                // the help text.
                final String UNKNOWN_MAC_ADDRESS = "00:00:00:00:00:00";
                String[] nicInfoFields = nicOption.split("[\\s]+");
                try
                {
                    // Every NIC problem is raised as an exception, including the
                    // IllegalArgumentException that ServerNicInfoLinux throws for a malformed MAC,
                    // so one catch prints the usage and exits.
                    if (nicInfoFields.length < 2)
                        throw new IllegalArgumentException();
                    String macAddress = nicInfoFields[1];
                    // The all-zero MAC marks an unknown address and is stored as an empty string,
                    // which the MAC check in ServerNicInfoLinux accepts.
                    if (macAddress.equals(UNKNOWN_MAC_ADDRESS))
                        macAddress = "";
                    ServerNicInfoLinux nicInfo = new ServerNicInfoLinux(nicInfoFields[0], macAddress);
                    // Fields from the third onward are key=value settings; without them the NIC
                    // keeps null IPv4 settings.
                    if (nicInfoFields.length > 2)
                    {
                        List<NetworkSettings.IpSettings> ipv4SettingsList = new ArrayList<NetworkSettings.IpSettings>();
                        List<String> ipv4DnsList = new ArrayList<String>();
                        for (int i = 2; i < nicInfoFields.length; i++)
                        {
                            // Each setting must split on "=" into exactly two parts and use the
                            // key ipv4 or dns4; any other key throws.
                            String[] subFields = nicInfoFields[i].split("=");
                            if (subFields.length != 2)
                                throw new IllegalArgumentException();
                            if (subFields[0].equals("ipv4"))
                            {
                                String[] ipSettingsFields = subFields[1].split("/");
                                if (ipSettingsFields.length < 2 ||
                                        ipSettingsFields.length > 3)
                                    throw new IllegalArgumentException();
                                NetworkSettings.IpSettings ipSettings =
                                    new NetworkSettings.IpSettings(
                                            ipSettingsFields[0],
                                            ipSettingsFields[1],
                                            ipSettingsFields.length > 2 ?
                                                    ipSettingsFields[2] : null);
                                ipv4SettingsList.add(ipSettings);
                            }
                            else if (subFields[0].equals("dns4"))
                                ipv4DnsList.add(subFields[1]);
                            else
                                throw new IllegalArgumentException();
                        }
                        // IPv4 entries and DNS servers are collected across all settings of this
                        // NIC, in order of appearance, and attached once.
                        nicInfo.setIpv4NetworkSettings(new NetworkSettings(ipv4SettingsList, ipv4DnsList));
                    }

                    nicsInfo.add(nicInfo);
                }
                catch (Exception e)
                {
                    // Prints the offending value and the expected format, then exits, so no
                    // partial NIC list reaches the context.
                    System.err.println("Invalid Linux NIC information parameter: " + nicOption);
                    System.err.println("\nA valid Linux NIC information parameter should have quoted\n"
                            + "source NIC device name, and MAC address in VM, zero or more IP addresses, zero or more DNS servers.\n"
                            + "If MAC address is unknown, use " + UNKNOWN_MAC_ADDRESS + ".\n"
                            + "Examples:\n"
                            + "  -nic \"eth0 de:ad:be:ef:55:66 ipv4=192.168.10.10/255.255.255.0/192.168.10.1 ipv4=192.168.10.11/255.255.255.0/0.0.0.0 dns4=192.168.10.2 dns4=192.168.10.3\"\n"
                            + "  -nic \"eth1 12:34:DE:AD:BE:EF\""
                            );
                    System.exit(1);
                    return;
                }
            }
        }
        contextLinux.setNics(nicsInfo);

        String initrdImage = line.getOptionValue("initrd");
        // initrd is optional and is set only when given.
        if (initrdImage != null)
            contextLinux.setInitrdImage(initrdImage);

        String kernelVersion = line.getOptionValue("kernelver");
        // Though declared optional, -kernelver is required on this path, and its absence exits
        // here.
        if (kernelVersion == null)
        {
            System.err.println("Missing -kernelver option.");
            System.exit(1);
            return;
        }
        contextLinux.setKernelVersion(kernelVersion);

        // -runonce values are wrapped by Arrays.asList, a fixed-size list backed by the returned
        // array.
        if (line.getOptionValues("runonce") != null)
        {
           List<String> runOnceEntries = Arrays.asList(line.getOptionValues("runonce"));
           contextLinux.setRunOnceAtReplicaStartup(runOnceEntries);
        }

        // Like -kernelver, both -jobMountPoint and -bootDisk are declared optional but are
        // required on this path.
        String jobMountPoint = line.getOptionValue("jobMountPoint");
        if (jobMountPoint == null)
        {
            System.err.println("Missing -jobMountPoint option.");
            System.exit(1);
            return;
        }
        contextLinux.setJobMountPoint(jobMountPoint);

        String bootDisk = line.getOptionValue("bootDisk");
        if (bootDisk == null)
        {
            System.err.println("Missing -bootDisk option.");
            System.exit(1);
            return;
        }
        contextLinux.setBootDisk(bootDisk);
    }
}
