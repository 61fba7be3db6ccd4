/*
 * Thread-safe map from virtual disk path to datastore name. A null path is ignored, and a null
 * datastore name removes the entry, because ConcurrentHashMap rejects null values. clone copies
 * the entries into a new, independent map; the strings themselves are shared.
 */
package com.selretec.uvra.job;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DatastoreLookup {
	private final ConcurrentMap<String, String> virtualDiskPath2DatastoreName = new ConcurrentHashMap<String, String>(); 


    public void put(String virtualDiskPath, String datastoreName) {
        if (virtualDiskPath == null) {
            return;
        }
        if (datastoreName == null) {
            virtualDiskPath2DatastoreName.remove(virtualDiskPath);
        } else {
            virtualDiskPath2DatastoreName.put(virtualDiskPath, datastoreName);            
        }
    }

    public String findDatastoreNameByVirtualDiskPath(String virtualDiskPath) {
    	// Returns null for an unknown path. A null argument makes ConcurrentHashMap.get throw
    	// NullPointerException.
    	return virtualDiskPath2DatastoreName.get(virtualDiskPath);
    }

    @Override
    public DatastoreLookup clone() {
    	DatastoreLookup result = new DatastoreLookup();
    	result.virtualDiskPath2DatastoreName.putAll(virtualDiskPath2DatastoreName);
    	return result;
    }
}
