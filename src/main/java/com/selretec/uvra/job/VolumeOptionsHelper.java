package com.selretec.uvra.job;

import com.google.common.base.Strings;

import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

public class VolumeOptionsHelper
{
	/**
	 * A null VolumeOptions, or a null or empty disk path, counts as not preexisting.
	 */
	public static boolean isPreexisting(VolumeOptions vo)
	{
		return vo != null && vo.getPreexistingDiskPath() != null &&
				!vo.getPreexistingDiskPath().isEmpty();
	}
	
	/**
	 * A null or empty name gives "[Local]". "ds1" gives "[ds1]".
	 */
	public static String formatDatastoreNameWithBrackets(String volName)
	{
		String volumeName = null;
		
		if (!Strings.isNullOrEmpty(volName))
		{
			volumeName = "[" + volName + "]";
		}
		else
		{
			volumeName = "[Local]";
		}
		
		return volumeName;
	}
	
	/**
	 * For a VMDK, its full path is composed of both the datastore name,
	 * and the path without the datastore name. This method will generate
	 * the correct full path.
	 * 
	 * @param datastoreName The datastore portion of the VMDK path, i.e.
	 * 	"Virtual Machines".
	 * @param pathWithoutDatastoreName The path without the datastore name,
	 * 	i.e. myfolder/myvmdk.vmdk.
	 * @return The full path of the VMDK, i.e. [datastoreName]
	 * 	pathWithoutDatastoreName
	 */
	public static String formatFullVmdkPathWithDatastoreName(String datastoreName, 
			String pathWithoutDatastoreName)
	{
		// For example, ("ds1", "vm/a.vmdk") gives "[ds1] vm/a.vmdk", and a null datastore gives
		// "[Local] vm/a.vmdk".
		return formatDatastoreNameWithBrackets(datastoreName) + " " + pathWithoutDatastoreName;
	}

}
