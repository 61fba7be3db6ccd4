/* Stand-in for the hypervisor: names of files on datastores, "[datastore] folder/file.vmdk". */
package com.selretec.vimwrapper;

public class DatastorePathnameHelper {

	public static String trimDatastoreName(String path) {
		if (path.startsWith("[") && path.indexOf(']') > 0) {
			return path.substring(path.indexOf(']') + 1).trim();
		}
		return path;
	}

	/** "folder/disk.vmdk" gives "disk". */
	public static String extractBaseFilename(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
	}
}
