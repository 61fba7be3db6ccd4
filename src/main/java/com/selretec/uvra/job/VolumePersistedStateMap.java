/*
 * Keeps per-volume persisted state in a map keyed by the string stored in each entry's drive name,
 * and moves it between that map and a JobInfo. The constructor loads clones of the job's entries,
 * callers look entries up by VolumeOptions, VimDiskInfo or raw key and store new ones with
 * putPersistedStateForVolumeOption, and injectIntoJobInfo writes clones of the current entries
 * back in place of the job's list. Keys for volume options come from
 * computeUvraVolumePersistedStateKey, assembled by KeyBuilder.
 */
package com.selretec.uvra.job;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.selretec.common.utils.jaxb.ArrayOfUVRAVolumePersistedStateCloner;
import com.selretec.vimwrapper.VimDiskInfo;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBException;

import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobPersistedState;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.ArrayOfUVRAVolumePersistedState;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.UVRAVolumePersistedState;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

import uvra.contract.jobs.doubletake.UVRAPersistedState;

public class VolumePersistedStateMap
{
	private final ConcurrentMap<String, UVRAVolumePersistedState> stateMap;
	
	/**
	 * Builds keys of the form name={value}, with ", " between fields; beginField adds the
	 * separator only after the first field.
	 */
	private static class KeyBuilder
	{
		private StringBuilder sb = new StringBuilder();
		private int fieldCount = 0;
		
		KeyBuilder beginField(String fieldName)
		{
			if(fieldCount > 0)
			{
				sb.append(", ");
			}
			sb.append(fieldName);
			sb.append("={");
			fieldCount++;
			return this;
		}
		
		KeyBuilder endField()
		{
			sb.append("}");
			return this;
		}
		
		String build()
		{
			return sb.toString();
		}
		
		public KeyBuilder addField(String fieldName, String fieldValue)
		{
			beginField(fieldName);
			sb.append(fieldValue);
			endField();
			return this;
		}

		public KeyBuilder setValue(String value)
		{
			sb.append(value);
			return this;
		}
	}
	
	/**
	 * The job must have persisted state and UVRA persisted state; the volume list itself may be
	 * missing, leaving the map empty.
	 */
	public VolumePersistedStateMap(JobInfo jobInfo)
	{
		stateMap = new ConcurrentHashMap<String,UVRAVolumePersistedState>();
		
		ArrayOfUVRAVolumePersistedState originalArray = 
				jobInfo.getJobPersistedState().getUVRAPersistedState().getVolumePersistedState();
		
		if(originalArray != null)
		{
			ArrayOfUVRAVolumePersistedState clonesArray = null;
			
			try
			{
				clonesArray = ArrayOfUVRAVolumePersistedStateCloner.makeClone(originalArray);
			}
			catch(JAXBException e)
			{
				Throwables.propagate(e);
			}
			
			List<UVRAVolumePersistedState> clonesList = clonesArray.getUVRAVolumePersistedState();
			if(clonesList != null)
			{
				for(UVRAVolumePersistedState uvps: clonesList)
				{
					// Entries with the same drive name collapse to the last one, and a null drive
					// name makes ConcurrentHashMap throw NullPointerException.
					stateMap.put(uvps.getDriveName(), uvps);
				}
			}
		}
	}
	
	public UVRAVolumePersistedState getPersistedStateForVimDiskInfo(VimDiskInfo vdi)
	{
		return getPersistedStateByKey(vdi.getUvraVolumePersistedStateKey());
	}
	
	public UVRAVolumePersistedState getPersistedState(VolumeOptions vo)
	{
		String key = computeUvraVolumePersistedStateKey(vo);
		return getPersistedStateByKey(key);
	}
	
	public UVRAVolumePersistedState getPersistedStateByKey(String key)
	{
		// Blank keys return null here, which also keeps a null key away from
		// ConcurrentHashMap.get, which would throw.
		if(key==null || key.isEmpty())
			return null;
		return stateMap.get(key);
	}

	/**
	 * vo must not be null. A volume named data that is not preexisting gives
	 * class={VolumeOptions}, creationMode={create}, contextpath={data}; one with preexisting path
	 * p gives creationMode={preexist} and contextpath={p}, ignoring the name. The class field uses
	 * the runtime simple name, so a subclass yields a different key.
	 */
	public static String computeUvraVolumePersistedStateKey(VolumeOptions vo)
	{
		String creationMode;
		if(VolumeOptionsHelper.isPreexisting(vo))
		{
			creationMode = "preexist";
		} 
		else
		{
			creationMode = "create";
		}
		
		String uniqueStringInContext;
		
		if(vo.getPreexistingDiskPath()!=null && !vo.getPreexistingDiskPath().isEmpty())
		{
			uniqueStringInContext = vo.getPreexistingDiskPath();
		}
		else
		{
			uniqueStringInContext = vo.getName();
		}
		
		KeyBuilder kb = new KeyBuilder();
		
		kb.addField("class", vo.getClass().getSimpleName())
		.addField("creationMode", creationMode)
		.addField("contextpath", uniqueStringInContext);
		
		return kb.build();	
	}
	
	public UVRAVolumePersistedState getByVolumeOptions(VolumeOptions vo)
	{
		// The computed key always holds at least the class field, so this gives the same result as
		// getPersistedState.
		String key = computeUvraVolumePersistedStateKey(vo);
		return stateMap.get(key);
	}
	
	public void putPersistedStateForVolumeOption(UVRAVolumePersistedState persistedStateToPut)
	{
		String key = persistedStateToPut.getDriveName();
		if(key==null || key.isEmpty())
			throw new RuntimeException("UVRAVolumePersistedState must have a key value in overloaded DriveName element: " + 
					persistedStateToPut);
		// Replaces any entry already stored under the same key.
		stateMap.put(key, persistedStateToPut);
	}
	
	public List<UVRAVolumePersistedState> getPersistedStateList()
	{
		// A new list on each call, in the map's iteration order rather than insertion order.
		return Lists.newArrayList(stateMap.values());
	}
	
	public void injectIntoJobInfo(JobInfo jobInfo)
	{
		// Entries are gathered in the map's iteration order, and the clone of them, not the map's
		// own objects, goes into the job.
		ArrayOfUVRAVolumePersistedState originals = new ArrayOfUVRAVolumePersistedState();
		for(UVRAVolumePersistedState uvps : stateMap.values()) 
		{ 
			originals.getUVRAVolumePersistedState().add(uvps); 
		}
		ArrayOfUVRAVolumePersistedState clone = null;
		try 
		{ 
			clone = ArrayOfUVRAVolumePersistedStateCloner.makeClone(originals); 
		} 
		catch(JAXBException e) 
		{ 
			Throwables.propagate(e); 
		}
		
		// Missing persisted state and UVRA persisted state are created so the list always has a
		// place to go; any existing volume list is replaced.
		JobPersistedState jps = jobInfo.getJobPersistedState();
		if(jps == null)
		{
			jps = new JobPersistedState();
			jobInfo.setJobPersistedState(jps);
		}
		
		UVRAPersistedState ups = jps.getUVRAPersistedState();
		if(ups == null)
		{
			ups = new UVRAPersistedState();
			jps.setUVRAPersistedState(ups);
		}
		
		ups.setVolumePersistedState(clone);
	}
}
