/*
 * Brings older persisted job information up to the form that keys each volume's persisted state by
 * a lookup string stored in its drive name. upgrade works on the object returned by
 * JobInfoCloner.makeClone and returns that object once the keys are filled in. The filling relies
 * on position: persisted entries are matched in order, first to the VRA volume options, then to
 * the physical volumes of each LVM volume group, and each entry gets the key
 * VolumePersistedStateMap computes for its partner.
 */
package com.selretec.uvra.job;

import com.google.common.base.Throwables;
import com.selretec.common.utils.jaxb.JobInfoCloner;

import java.util.List;
import java.util.ListIterator;

import javax.xml.bind.JAXBException;

import org.datacontract.schemas._2004._07.doubletake_core_contract.PhysicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobPersistedState;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.ArrayOfUVRAVolumePersistedState;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.UVRAVolumePersistedState;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

import uvra.contract.jobs.doubletake.UVRAPersistedState;

public class LvraUpgrader
{
	public static JobInfo upgrade(JobInfo jobInfo)
	{
		JobInfo result = null;
		try
		{
			result = JobInfoCloner.makeClone(jobInfo);
		}
		catch(JAXBException e)
		{
			// Throwables.propagate rethrows the JAXBException wrapped in a RuntimeException, so
			// result is never left null on the path below.
			Throwables.propagate(e);
		}
		
		upgradeUVRAPersistedStateToUseLookupKey(result);
		
		return result;
	}
	
	private static JobInfo upgradeUVRAPersistedStateToUseLookupKey(
			JobInfo workingCopy)
	{
		JobPersistedState persistedState = workingCopy.getJobPersistedState();
		if(persistedState == null)
			return workingCopy;
		
		UVRAPersistedState uvraPersistedState = persistedState.getUVRAPersistedState();
		if(uvraPersistedState == null)
			return workingCopy;
		
		ArrayOfUVRAVolumePersistedState persistedStateArray = uvraPersistedState.getVolumePersistedState();
		if(persistedStateArray == null)
			return workingCopy;

		List<UVRAVolumePersistedState> persistedList = 
				persistedStateArray.getUVRAVolumePersistedState();
		if(persistedList==null || persistedList.isEmpty())
			return workingCopy;
		
		// An entry counts as old when its drive name is null or empty; all entries named means an
		// earlier run already upgraded the job, and a mix means the list cannot be matched by
		// position.
		int countNeedingUpgrade = 0;
		for(UVRAVolumePersistedState ps : persistedList)
		{
			if(ps.getDriveName()==null || ps.getDriveName().isEmpty())
				countNeedingUpgrade++;
		}
		
		if(countNeedingUpgrade==0)
			return workingCopy; // previously upgraded
		
		if(countNeedingUpgrade < persistedList.size())
			throw new RuntimeException("Cannot upgrade UVRAVolumePersistedState information for job.  Not all entries appear to be from the same version.");		
		
		ListIterator<UVRAVolumePersistedState> persistedIterator = 
				persistedList.listIterator();
		
		List<VolumeOptions> volumeOptionsList = 
				workingCopy.getOptions().getVRAOptions().getVolumes().getVolumeOptions();
		for(VolumeOptions vo : volumeOptionsList)
		{
			// Each volume consumes the next persisted entry; if the list runs out first, next()
			// throws NoSuchElementException, and entries left over after the last physical volume
			// keep their empty drive names.
			UVRAVolumePersistedState persistedEntry = persistedIterator.next();
			String key = VolumePersistedStateMap.computeUvraVolumePersistedStateKey(vo);
			persistedEntry.setDriveName(key);
		}
		
		List<VolumeGroup> volumeGroups = 
				workingCopy.getOptions().getVRAOptions().getLvmOptions().getVolumeGroup().getVolumeGroup();
		for(VolumeGroup vg : volumeGroups)
		{
			List<PhysicalVolume> physicalVolumes = 
					vg.getPhysicalVolume().getPhysicalVolume();
			for(PhysicalVolume pv : physicalVolumes)
			{
				UVRAVolumePersistedState persistedEntry = persistedIterator.next();
				String key = VolumePersistedStateMap.computeUvraVolumePersistedStateKey(pv);
				persistedEntry.setDriveName(key);
			}
		}
		
		return workingCopy;
	}
}
