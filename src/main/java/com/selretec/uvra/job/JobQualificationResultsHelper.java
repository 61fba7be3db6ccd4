package com.selretec.uvra.job;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.selretec.vimwrapper.IVimDatastore;
import com.selretec.vimwrapper.IVimHost;
import com.selretec.vimwrapper.IVimNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfUnicastIPAddressInfo;
import org.datacontract.schemas._2004._07.doubletake_core.NetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_core.UnicastIPAddressInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfCompressionLevel;
import org.datacontract.schemas._2004._07.doubletake_core_contract.CompressionLevel;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreQualificationResults;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobQualificationResults;
import org.datacontract.schemas._2004._07.doubletake_jobs.VRAQualificationResults;
import org.datacontract.schemas._2004._07.doubletake_virtualization.ArrayOfVirtualSwitchInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization.ArrayOfVolumeQualificationResults;
import org.datacontract.schemas._2004._07.doubletake_virtualization.ServerQualificationResults;
import org.datacontract.schemas._2004._07.doubletake_virtualization.VirtualSwitchInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization.VolumeQualificationResults;

/**
 * Builds JobQualificationResults from the source and target server info. The full variant also
 * reports the appliance host's CPUs, memory, datastores and networks.
 */
public class JobQualificationResultsHelper
{
    /**
     * Read by both builders for processor count and memory size, and walked for its network
     * interfaces, so its interface list must be non-null by build time.
     */
    private ServerInfo sourceServerInfo;
    /**
     * Its addresses are filtered into the result, and its network interface object is placed into
     * the result by reference rather than copied.
     */
    private ServerInfo targetServerInfo;
    /**
     * Queried only by getJobQualificationResults, for CPU count, memory, datastores, networks and
     * the name stamped on each volume.
     */
    private IVimHost applianceHost;

    /**
     * Stores the three references as given, with no null checks. Any missing value fails later,
     * when a builder first dereferences it.
     */
    public JobQualificationResultsHelper(ServerInfo sourceServerInfo, ServerInfo targetServerInfo, IVimHost applianceHost)
    {
      this.sourceServerInfo = sourceServerInfo;
      this.targetServerInfo = targetServerInfo;
      this.applianceHost = applianceHost;
    }

    /**
     * Leaves applianceHost null. getJobQualificationResults dereferences it, so use only
     * getJobQualificationResultsFS unless setApplianceHost is called first.
     */
    public JobQualificationResultsHelper(ServerInfo sourceServerInfo, ServerInfo targetServerInfo)
    {
        this.sourceServerInfo = sourceServerInfo;
        this.targetServerInfo = targetServerInfo;
    }

    /**
     * Fills in the target host details from applianceHost. The source and target server info must
     * carry network interfaces whose address lists are non-null.
     */
    public JobQualificationResults getJobQualificationResults()
    {
        JobQualificationResults jobQualificationResults = new JobQualificationResults();
        // Each nested container is created only if the new result lacks one. Results are then
        // appended into whatever container is present.
        if (jobQualificationResults.getVRAQualificationResults() == null)
            jobQualificationResults.setVRAQualificationResults(new VRAQualificationResults());

        // The target host node must exist before any of its CPU, memory, volume or switch fields
        // can be set below.
        if (jobQualificationResults.getVRAQualificationResults().getTargetHost() == null)
             jobQualificationResults.getVRAQualificationResults().setTargetHost(new ServerQualificationResults());

        //setting the target host machine configuration
        jobQualificationResults.getVRAQualificationResults().getTargetHost().setCpus(applianceHost.getNumOfCpu());
        // For example, 4096 MB becomes 4,294,967,296 bytes. A zero or negative size is reported as
        // 0.
        jobQualificationResults.getVRAQualificationResults().getTargetHost().setMemory(convertMBUnitToBytes(applianceHost.getMemoryMB()));

        // Collects one volume entry per writable datastore. Because the entries are added in the
        // order of the sorted list, the volume list keeps the free-space ordering.
        List<VolumeQualificationResults>  vQualificationResults = Lists.newArrayList();

        // Only writable datastores are listed, most free space first, so the first volume offers
        // the most room.
        List<IVimDatastore> datastoreList = orderNonReadOnlyDataStoreBasedOnMaxFreeSpace(applianceHost.retrieveDatastores());
        // An empty or all read-only datastore list leaves this loop idle, and the volume container
        // is still created below, empty.
        for ( IVimDatastore dataStore : datastoreList )
        {
            VolumeQualificationResults volumeQualResult  = new VolumeQualificationResults();
            volumeQualResult.setUrl(dataStore.getUrl());
            // The drive letter field carries the datastore name.
            volumeQualResult.setDriveLetter(dataStore.getName());
            volumeQualResult.setDiskSize(dataStore.getCapacity());
            volumeQualResult.setFreeSpace(dataStore.getFreeSpace());
            volumeQualResult.setMaxFileSize(dataStore.getMaxFileSize());
            // Every volume gets the same owner name, taken from the host and not from the
            // datastore.
            volumeQualResult.setCurrentOwnerNodeName(applianceHost.getName());
            volumeQualResult.setProvisionedSpace(dataStore.getProvisionedSpace());
            vQualificationResults.add(volumeQualResult);
        }

        // The container is created even when no volumes were collected, so callers see an empty
        // list rather than a null.
        if (jobQualificationResults.getVRAQualificationResults().getTargetHost().getVolumes() == null)
        {
            ArrayOfVolumeQualificationResults volumeList = new ArrayOfVolumeQualificationResults();
            jobQualificationResults.getVRAQualificationResults().getTargetHost().setVolumes(volumeList);
        }

        //returning all the target hosts available volumes
        jobQualificationResults.getVRAQualificationResults().getTargetHost().getVolumes().getVolumeQualificationResults().addAll(vQualificationResults);

        // One switch entry per network, in the order retrieveNetworks returns them. Duplicate
        // network names produce duplicate labels.
        List<VirtualSwitchInfo> virtualSwitchInfoList = Lists.newArrayList();
        for (IVimNetwork network : applianceHost.retrieveNetworks())
        {
            VirtualSwitchInfo virtualSwitch = new VirtualSwitchInfo();
            virtualSwitch.setLabel(network.getName());
            // Networks supply no switch UUID here, so an empty string is sent.
            virtualSwitch.setSwitchUuid("");
            virtualSwitchInfoList.add(virtualSwitch);
        }

        //setting the target host machine's networks
        if (jobQualificationResults.getVRAQualificationResults().getTargetHost().getVirtualSwitches() == null)
        {
             ArrayOfVirtualSwitchInfo virtualSwitchArray = new ArrayOfVirtualSwitchInfo();
             jobQualificationResults.getVRAQualificationResults().getTargetHost().setVirtualSwitches(virtualSwitchArray);
        }
        // Appends rather than replaces, so any switches already in the container would stay ahead
        // of these.
        jobQualificationResults.getVRAQualificationResults().getTargetHost().getVirtualSwitches().getVirtualSwitchInfo().addAll(virtualSwitchInfoList);

        //setting the source VM's CPU and Memory Configuration
        jobQualificationResults.getVRAQualificationResults().setSourceServerProcessorCount(sourceServerInfo.getProcessorCount());
        // The source memory size is copied as is, with no unit conversion, unlike the host memory
        // above.
        jobQualificationResults.getVRAQualificationResults().setSourceServerMemorySize(sourceServerInfo.getMemorySize());
        // CoreQualificationResults holds the address lists, interfaces and compression table that
        // both builders fill in the same way.
        if (jobQualificationResults.getCoreQualificationResults() == null)
            jobQualificationResults.setCoreQualificationResults(new CoreQualificationResults());

        //populating the source ip addresses
        if (jobQualificationResults.getCoreQualificationResults().getSourceIPAddresses() == null)
        {
            ArrayOfUnicastIPAddressInfo arr = new ArrayOfUnicastIPAddressInfo();
            jobQualificationResults.getCoreQualificationResults().setSourceIPAddresses( arr);
        }
        // populateSourceAddresses reads the sourceServerInfo field directly, while the target
        // helper takes the server as an argument. Both calls see the same field values here.
        jobQualificationResults.getCoreQualificationResults().getSourceIPAddresses().getUnicastIPAddressInfo().addAll(populateSourceAddresses());

        //populating target ip addresses
        if(jobQualificationResults.getCoreQualificationResults().getTargetIPAddresses() == null)
        {
            ArrayOfUnicastIPAddressInfo arr = new ArrayOfUnicastIPAddressInfo();
            jobQualificationResults.getCoreQualificationResults().setTargetIPAddresses(arr);
        }
        jobQualificationResults.getCoreQualificationResults().getTargetIPAddresses().getUnicastIPAddressInfo().addAll(populateTargetAddresses(targetServerInfo));

        //setting the target NIC
        jobQualificationResults.getCoreQualificationResults().setTargetNetworkInterfaces(targetServerInfo.getNetworkInterfaces());

        //setting the compression level
        CompressionLevel compressionLevel0 = new CompressionLevel();
        // Levels 0, 1 and 2 are each paired with a fixed algorithm code. Both result builders send
        // the same three entries.
        compressionLevel0.setAlgorithm(10);
        compressionLevel0.setLevel(0);

        CompressionLevel compressionLevel1 = new CompressionLevel();
        compressionLevel1.setAlgorithm(21);
        compressionLevel1.setLevel(1);

        CompressionLevel compressionLevel2 = new CompressionLevel();
        compressionLevel2.setAlgorithm(31);
        compressionLevel2.setLevel(2);

        // The list order 0, 1, 2 carries through to the result, because addAll keeps insertion
        // order.
        List <CompressionLevel> compressionLevelList = Lists.newArrayList(compressionLevel0, compressionLevel1, compressionLevel2);

        if (jobQualificationResults.getCoreQualificationResults().getCompressionLevels() == null)
        {
            ArrayOfCompressionLevel compressionLevels = new ArrayOfCompressionLevel();
            jobQualificationResults.getCoreQualificationResults().setCompressionLevels(compressionLevels);
        }
        jobQualificationResults.getCoreQualificationResults().getCompressionLevels().getCompressionLevel().addAll(compressionLevelList);

        // This variant reports framework monitoring as unsupported; getJobQualificationResultsFS
        // reports it as supported.
        jobQualificationResults.setSupportsFrameworkMonitoring(false);
        // Both builders set these two flags to false.
        jobQualificationResults.setSuppressFailoverMonitorOptions(false);
        jobQualificationResults.setSourceBehindNat(false);

        return jobQualificationResults;
    }

    /**
     * Returns a new list and leaves the input unchanged. Ties in free space keep their input order
     * because Collections.sort is stable.
     */
    private List<IVimDatastore> orderNonReadOnlyDataStoreBasedOnMaxFreeSpace(List<IVimDatastore> datastoreList)
    {
        // compare datastores based on freespace
        Comparator<IVimDatastore> ordering = new Comparator<IVimDatastore>() 
        {
            // Returns only the sign of the free-space difference. For example, 100 against 200
            // gives -1 and 200 against 100 gives 1, so used directly this comparator would sort
            // ascending.
            public int compare(IVimDatastore rule1, IVimDatastore rule2)
            {
                long diff = rule1.getFreeSpace() - rule2.getFreeSpace();
                if ( diff > 0 )
                {
                    return 1;
                }
                else if ( diff < 0 )
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
        };

        // choose datastores that are not read-only
        Predicate<IVimDatastore> isNONReadOnly = new Predicate<IVimDatastore>()
        {
            @Override
            public boolean apply(IVimDatastore input)
            {
                // Datastores that report read-only are dropped, so a host with only read-only
                // datastores yields an empty list.
                if(!input.isReadOnly())
                    return true;
                else
                    return false;
            }
        };

        // Iterables.filter returns a lazy view. Copying it into a new ArrayList gives
        // Collections.sort a mutable list and keeps the caller's list untouched.
        ArrayList<IVimDatastore> nonReadOnlyDatastore = Lists.newArrayList(Iterables.filter(datastoreList, isNONReadOnly));
        // Reversing the ascending comparator puts the largest free space first. For example, free
        // space 50, 200, 100 becomes 200, 100, 50.
        Collections.sort(nonReadOnlyDatastore, Collections.reverseOrder(ordering));
        return nonReadOnlyDatastore;
    }

    /**
     * Needs no appliance host. The volume list stays empty, and no host CPU, memory or virtual
     * switches are set.
     */
    public JobQualificationResults getJobQualificationResultsFS()
    {
       // Follows the same container setup as the full builder but never touches applianceHost, so
       // it works on an instance built with the two-argument constructor.
       JobQualificationResults jobQualificationResults = new JobQualificationResults();
       if (jobQualificationResults.getVRAQualificationResults() == null)
            jobQualificationResults.setVRAQualificationResults(new VRAQualificationResults());

        if (jobQualificationResults.getVRAQualificationResults().getTargetHost() == null)
             jobQualificationResults.getVRAQualificationResults().setTargetHost(new ServerQualificationResults());

        // Created so the volume list is present but empty, because this variant has no datastores
        // to report.
        if (jobQualificationResults.getVRAQualificationResults().getTargetHost().getVolumes() == null)
        {
            ArrayOfVolumeQualificationResults volumeList = new ArrayOfVolumeQualificationResults();
            jobQualificationResults.getVRAQualificationResults().getTargetHost().setVolumes(volumeList);
        }

        //setting the source VM's CPU and Memory Configuration
        jobQualificationResults.getVRAQualificationResults().setSourceServerProcessorCount(sourceServerInfo.getProcessorCount());
        // Source CPU and memory are copied here exactly as in the full builder.
        jobQualificationResults.getVRAQualificationResults().setSourceServerMemorySize(sourceServerInfo.getMemorySize());

        // Without this container, the address, interface and compression setters below would have
        // nothing to attach to.
        if (jobQualificationResults.getCoreQualificationResults() == null)
            jobQualificationResults.setCoreQualificationResults(new CoreQualificationResults());

        //populating the source ip addresses
        if (jobQualificationResults.getCoreQualificationResults().getSourceIPAddresses() == null)
        {
            ArrayOfUnicastIPAddressInfo arr = new ArrayOfUnicastIPAddressInfo();
            jobQualificationResults.getCoreQualificationResults().setSourceIPAddresses( arr);
        }

        if (jobQualificationResults.getCoreQualificationResults().getSourceIPAddresses() == null)
        {
            ArrayOfUnicastIPAddressInfo arr = new ArrayOfUnicastIPAddressInfo();
            jobQualificationResults.getCoreQualificationResults().setSourceIPAddresses( arr);
        }
        // Uses the same source filtering as the full builder, so both variants report identical
        // source addresses for the same input.
        jobQualificationResults.getCoreQualificationResults().getSourceIPAddresses().getUnicastIPAddressInfo().addAll(populateSourceAddresses());

        //populating target ip addresses
        if(jobQualificationResults.getCoreQualificationResults().getTargetIPAddresses() == null)
        {
            ArrayOfUnicastIPAddressInfo arr = new ArrayOfUnicastIPAddressInfo();
            jobQualificationResults.getCoreQualificationResults().setTargetIPAddresses(arr);
        }
        // The target server is again passed from the field, so setTargetServerInfo changes what
        // the next call reports.
        jobQualificationResults.getCoreQualificationResults().getTargetIPAddresses().getUnicastIPAddressInfo().addAll(populateTargetAddresses(targetServerInfo));

        //setting the target NIC
        jobQualificationResults.getCoreQualificationResults().setTargetNetworkInterfaces(targetServerInfo.getNetworkInterfaces());

        //setting the compression level
        CompressionLevel compressionLevel0 = new CompressionLevel();
        // These algorithm and level pairs match the full builder entry for entry.
        compressionLevel0.setAlgorithm(10);
        compressionLevel0.setLevel(0);

        CompressionLevel compressionLevel1 = new CompressionLevel();
        compressionLevel1.setAlgorithm(21);
        compressionLevel1.setLevel(1);

        CompressionLevel compressionLevel2 = new CompressionLevel();
        compressionLevel2.setAlgorithm(31);
        compressionLevel2.setLevel(2);

        List <CompressionLevel> compressionLevelList = Lists.newArrayList(compressionLevel0, compressionLevel1, compressionLevel2);

        if (jobQualificationResults.getCoreQualificationResults().getCompressionLevels() == null)
        {
            ArrayOfCompressionLevel compressionLevels = new ArrayOfCompressionLevel();
            jobQualificationResults.getCoreQualificationResults().setCompressionLevels(compressionLevels);
        }
        jobQualificationResults.getCoreQualificationResults().getCompressionLevels().getCompressionLevel().addAll(compressionLevelList);

        // This differs from the full builder, which sets the flag to false. The two flags that
        // follow are the same in both.
        jobQualificationResults.setSupportsFrameworkMonitoring(true);
        jobQualificationResults.setSuppressFailoverMonitorOptions(false);
        jobQualificationResults.setSourceBehindNat(false);

        return jobQualificationResults;
    }

    private List<UnicastIPAddressInfo> populateSourceAddresses()
    {
        List<UnicastIPAddressInfo> sourceIps = Lists.newArrayList();
        // A null interface container or a null address list on any interface throws
        // NullPointerException here or in the inner loop.
        for(NetworkInterfaceInfo nic : sourceServerInfo.getNetworkInterfaces().getNetworkInterfaceInfo())
        {
            for(UnicastIPAddressInfo ip : nic.getIPAddresses().getUnicastIPAddressInfo())
            {
                // The comparison calls equals on the address string, so an entry with a null
                // address throws. The same address on two interfaces is kept twice.
                if(!ip.getIPAddress().equals("0.0.0.0"))
                {
                    sourceIps.add(ip);
                }
            }
        }
        return sourceIps;
    }

    private List<UnicastIPAddressInfo> populateTargetAddresses(final ServerInfo targetServerInfo)
    {
        List<UnicastIPAddressInfo> targetAddresses = Lists.newArrayList();
        Predicate<UnicastIPAddressInfo> unicastAddressesInNiC = new Predicate<UnicastIPAddressInfo>()
        {
            @Override
            public boolean apply(UnicastIPAddressInfo attr)
            {
                // Exact string match only, so an address written in any other form of the
                // unspecified address is kept.
                return !attr.getIPAddress().equals("0.0.0.0");
            }
        };

        for(NetworkInterfaceInfo networkInterface : targetServerInfo.getNetworkInterfaces().getNetworkInterfaceInfo())
        {
            // Copying each filtered view into a list collects the addresses from all interfaces
            // into one list, in interface order.
            targetAddresses.addAll(Lists.newArrayList(Iterables.filter(networkInterface.getIPAddresses().getUnicastIPAddressInfo(),
                                                                       unicastAddressesInNiC)));
        }
        return targetAddresses;
    }

    private Long convertMBUnitToBytes(Long memoryMB)
    {
        // A null size throws NullPointerException when unboxed. A zero or negative size yields 0.
        if (memoryMB <= 0)
            return 0L;

        // memoryMB is unboxed to long, so the multiplication runs in long arithmetic. For example,
        // 4096 times 1024 times 1024 does not wrap at the int range.
        return memoryMB * 1024 * 1024;
    }

    public ServerInfo getSourceServerInfo()
    {
        return sourceServerInfo;
    }

    /**
     * Replaces the reference only. Results that were already built keep whatever they read from
     * the earlier server.
     */
    public void setSourceServerInfo(ServerInfo sourceServerInfo) {
        this.sourceServerInfo = sourceServerInfo;
    }

    public ServerInfo getTargetServerInfo() {
        return targetServerInfo;
    }

    /**
     * Takes effect on the next builder call. An earlier result still holds the previous target's
     * network interface object.
     */
    public void setTargetServerInfo(ServerInfo targetServerInfo)
    {
        this.targetServerInfo = targetServerInfo;
    }

    public IVimHost getApplianceHost() {
        return applianceHost;
    }

    /**
     * Needed before getJobQualificationResults when the two-argument constructor was used.
     * getJobQualificationResultsFS ignores this field.
     */
    public void setApplianceHost(IVimHost applianceHost)
    {
        this.applianceHost = applianceHost;
    }
}
