/* Stand-in for the hypervisor: a datastore, a local directory. */
package com.selretec.vimwrapper;

import java.util.List;

import vim25.FileInfo;
import vim25.ManagedObjectReference;

public interface IVimDatastore {

	enum SearchDepth {
		NONRECURSIVE
	}

	String getName();

	String getUrl();

	String getFormattedVolumeName();

	ManagedObjectReference getManagedObject();

	long getCapacity();

	long getFreeSpace();

	long getMaxFileSize();

	long getProvisionedSpace();

	boolean isReadOnly();

	List<FileInfo> getFiles(String pattern, SearchDepth depth);
}
