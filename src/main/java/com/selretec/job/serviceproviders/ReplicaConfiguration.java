/*
 * Answers questions about the replica VM to be built, reading from the replica VM info and the
 * list of virtual network interfaces supplied at construction. Raw strings are translated through
 * two fixed lookup tables. Guest OS ids map to Linux or Windows, and unknown ones are rejected.
 * NIC type names map to the wrapper's NIC enum, and unknown ones fall back to E1000. Memory is
 * converted from bytes to megabytes rounded up to a multiple of four, and disk file names are
 * built from the replica display name and each source volume name.
 */
package com.selretec.job.serviceproviders;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.selretec.common.OsInfo.OsType;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.uvra.job.VolumeOptionsHelper;
import com.selretec.vimwrapper.VimCreationInfo.VirtualNicType;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_virtualization.VirtualNetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.ReplicaVMInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

import vim25.VirtualMachineGuestOsIdentifier;

public class ReplicaConfiguration 
{
	private ReplicaVMInfo replicaVmInfo;
	private List<VirtualNetworkInterfaceInfo> replicaNetworkInterfaceInfo;
	/**
	 * Keys match exactly and case-sensitively; any name not listed here, such as "e1000" in lower
	 * case, becomes E1000 in convertNicTypeString.
	 */
	private final ImmutableMap<String, VirtualNicType> STRING_TO_VIRTUAL_NIC_TYPE = new ImmutableMap.Builder<String, VirtualNicType>()
															.put("DEFAULT", VirtualNicType.DEFAULT)
															.put("LEGACY", VirtualNicType.LEGACY)
															.put("SYNTHETIC", VirtualNicType.SYNTHETIC)
															.put("E1000", VirtualNicType.E1000)
															.put("PCNET32", VirtualNicType.PCNET32)
															.put("VMXNET", VirtualNicType.VMXNET).build();
	
	/**
	 * Only these guest ids are accepted by getOsType; any other id, including other Windows
	 * versions, makes it throw.
	 */
	public final ImmutableMap<String, OsType> STRING_TO_OS_TYPE = new ImmutableMap.Builder<String, OsType>()
														.put("rhel5Guest", OsType.LINUX)
														.put("windows7Server64Guest", OsType.WINDOWS)
														.put("rhel5_64Guest", OsType.LINUX)
														.put("rhel6_64Guest", OsType.LINUX)
														.put("rhel6Guest", OsType.LINUX)
														.put("centos64Guest", OsType.LINUX)
														.put("centosGuest", OsType.LINUX)
														.put("oracleLinux64Guest", OsType.LINUX)
														.put("oracleLinuxGuest", OsType.LINUX)
														.put("sles10_64Guest", OsType.LINUX)
														.put("sles10Guest", OsType.LINUX)
														.put("sles11_64Guest", OsType.LINUX)
														.put(VirtualMachineGuestOsIdentifier.UBUNTU_GUEST.value(), OsType.LINUX)
														.put(VirtualMachineGuestOsIdentifier.UBUNTU_64_GUEST.value(), OsType.LINUX)														
														.put("sles11Guest", OsType.LINUX).build();
	private static final Log log = LoggingManager.getStaticLogger(ReplicaConfiguration.class);
    
	public ReplicaConfiguration(	ReplicaVMInfo replicaVmInfo,
			List<VirtualNetworkInterfaceInfo> replicaNetworkInterfaceInfo)
			{
		this.replicaVmInfo = replicaVmInfo;
		this.replicaNetworkInterfaceInfo = replicaNetworkInterfaceInfo;
	}

	public OsType getOsType() throws Exception 
	{
		String os = getReplicaOperatingSystem();
		
		OsType foundVal = STRING_TO_OS_TYPE.get(os);
		// The raw OS string is logged before the throw so that the unrecognized id can be seen.
		if (null == foundVal) {
			log.error("ostype=" + os );
			throw new Exception("Unrecognized OS Type");
		}
		
		log.info("ostype=" + os );
		
		return foundVal;
	}

	public String getReplicaDisplayName() 
	{
		return replicaVmInfo.getDisplayName();
	}
	
	public String getReplicaOperatingSystem()
	{
		return replicaVmInfo.getOperatingSystem();
	}
	
	public Integer getReplicaNumberOfCpus() 
	{
		return replicaVmInfo.getCpus();
	}
	
	public long getReplicaMemoryInMB() {
	    // Truncates to whole megabytes first, then rounds up: 1,073,741,823 bytes gives 1023 MB,
	    // and 1023 + (4 - 3) % 4 = 1024.
	    return roundUp(convertBytesTOMB(replicaVmInfo.getMemory()));
	}

	public boolean isReplicaLSIDriver() {
		return true;
	}

	public VirtualNicType getNicType()
	{
		// Only the first interface decides the NIC type for the whole VM; with no interfaces the
		// result is null rather than a default.
		if (replicaNetworkInterfaceInfo.isEmpty())
		{
			return null;
		}
		
		return convertNicTypeString(replicaNetworkInterfaceInfo.get(0).getVirtualNicType());		
	}
	
	private VirtualNicType convertNicTypeString(String  virtualNicTypeAsString)
	{	 
		 VirtualNicType foundVal = STRING_TO_VIRTUAL_NIC_TYPE.get(virtualNicTypeAsString);
		 return (foundVal != null) ? foundVal : VirtualNicType.E1000;
	}

	public List<String> getNicMapping() {
		List<String> result = Lists.newArrayList();
		// Order follows the interface list, so entry i of the result is the virtual network of
		// interface i.
		for (VirtualNetworkInterfaceInfo vnii: replicaNetworkInterfaceInfo) {
			result.add(vnii.getVirtualNetwork());
		}
		return result;
	}
	
	
    public String computeVmdkPath(VolumeOptions vo)
    {
    	String result = null;
    	// A pre-existing volume keeps its own path; otherwise the name is built, so display name
    	// "web01" with volume "C:" gives "web01_C_.vmdk", and "/dev/sda" gives
    	// "web01__dev_sda.vmdk".
    	if (VolumeOptionsHelper.isPreexisting(vo))
    	{
    		result = vo.getPath();
    	} 
    	else 
    	{
    		final String volumeNameOnSource = vo.getName();
    		String transformed = volumeNameOnSource.replace('/', '_').replace(':', '_');
    		
    		String replicaVmDisplayName = getReplicaDisplayName();
    		result = replicaVmDisplayName +"_"+ transformed + ".vmdk";
    	}
    	
    	return result;
    }

    public String getPath()
    {
    	return replicaVmInfo.getPath();
    }

	public List<VirtualNetworkInterfaceInfo> getReplicaNetworkInterfaceInfo() {
		return replicaNetworkInterfaceInfo;
	}
	
	private long convertBytesTOMB(long bytes) {
	    return bytes / (1024 * 1024);
	}	
    	
	private long roundUp(long megaByte) {
	    // The outer % 4 keeps multiples of four unchanged: for 1024, 1024 % 4 = 0 and (4 - 0) % 4
	    // = 0, not 4.
	    return megaByte + (4 - megaByte % 4) % 4;
	}
}
