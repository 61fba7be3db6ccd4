/*
 * Wraps one JobInfo and reads or writes chosen values in it, reaching through the persisted UVRA
 * state, the job options and the top-level network ids. setJobInfo must be called before any other
 * method, and every accessor works on that same object, so changes are visible to whoever else
 * holds it. The deep getters and setters dereference each link of their chain, so a missing
 * persisted state, UVRA state, connection info, source machine info or core connection options
 * ends in a NullPointerException.
 */
package com.selretec.uvra.job;

import com.microsoft.schemas._2003._10.serialization.Guid;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;

import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStartParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorComparisonCriteria;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorOperationOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorParameters;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;

/**
 * Provide easier access to specific information in the persisted job info.
 */
public class PersistedInformation
{
	/**
	 * Shared by every accessor; null until setJobInfo is called.
	 */
	private JobInfo jobInfo;

	public void setJobInfo(JobInfo jobInfo)
	{
		this.jobInfo = jobInfo;
	}

	public JobInfo getJobInfo()
	{
		return jobInfo;
	}

	public String getRepsetName()
	{
		return getJobInfo().getJobPersistedState().getUVRAPersistedState()
				.getVRAVirtualizationConnectionInfo().getRepsetName();
	}

	public void setRepsetName(String repsetName)
	{
		getJobInfo().getJobPersistedState().getUVRAPersistedState()
				.getVRAVirtualizationConnectionInfo().setRepsetName(repsetName);
	}

	public void setTargetNetworkId(String address)
	{
		this.jobInfo.setTargetNetworkId(address);
	}

	public ArrayOfstring getOtherServerNetworkIds()
	{
		return this.jobInfo.getOtherServerNetworkIds();
	}

	public void setSourceNetworkId(String address)
	{
		this.jobInfo.setSourceNetworkId(address);
	}

	public void setId(Guid any)
	{
		this.jobInfo.setId(any);
	}
	
	public ServerInfo getSourceServerInfo()
	{
		return getJobInfo().getJobPersistedState().getUVRAPersistedState()
				.getSourceMachineInfo().getServerInfo();
	}
	
	public void setSourceServerInfo(ServerInfo serverInfo)
	{
		getJobInfo().getJobPersistedState().getUVRAPersistedState()
				.getSourceMachineInfo().setServerInfo(serverInfo);
	}

	public String getId()
	{
		// Returns the text value of the job's Guid id, while setId takes the Guid itself.
		return getJobInfo().getId().getValue();
	}

	public JobOptions getJobOptions()
	{
		return getJobInfo().getOptions();
	}

	public String getSourceAddress()
	{
		return getJobInfo().getSourceNetworkId();
	}

	public String getApplianceAddress()
	{
		return getJobInfo().getTargetNetworkId();
	}

	public String getJobType()
	{
		return getJobInfo().getJobType();
	}

	public void setOptions(JobOptions jobOptions)
	{
		this.jobInfo.setOptions(jobOptions);
	}

	/**
	 * Same result as getJobOptions; both return the job's options object.
	 */
	public JobOptions getOptions()
	{
		return this.jobInfo.getOptions();
	}
	
	public ConnectionStartParameters getConnectionStartParameters()
	{
		return getJobOptions().getCoreConnectionOptions().getConnectionStartParameters();
	}
	
	/**
	 * Replaces any mirror parameters on the connection start parameters with a new set whose
	 * options are Synchronize, CalculateDifferences and CalculateSize and whose comparison
	 * criterion is Checksum.
	 */
	public void addDifferenceMirrorParameters()
	{ 
		MirrorParameters mirrorParms = new MirrorParameters();
		MirrorOperationOptions mirrorOptions = new MirrorOperationOptions();
		MirrorComparisonCriteria mirrorCompCrit = new MirrorComparisonCriteria();
		
		mirrorOptions.getValue().add("Synchronize");
		mirrorOptions.getValue().add("CalculateDifferences");
		mirrorOptions.getValue().add("CalculateSize");
		
		mirrorCompCrit.getValue().add("Checksum");
		
		mirrorParms.setComparisonCriteria(mirrorCompCrit);
		mirrorParms.setOptions(mirrorOptions);
	
		getConnectionStartParameters().setMirrorParameters(mirrorParms);
	}
}
