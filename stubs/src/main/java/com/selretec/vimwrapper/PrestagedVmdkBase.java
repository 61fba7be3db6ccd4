/* Stand-in for the hypervisor: a disk file to be moved into a virtual machine's folder. */
package com.selretec.vimwrapper;

import com.google.common.base.Objects;

public class PrestagedVmdkBase {

	private final String datastoreName;
	private final String path;

	public PrestagedVmdkBase(String datastoreName, String path) {
		this.datastoreName = datastoreName;
		this.path = path;
	}

	String getDatastoreName() {
		return datastoreName;
	}

	String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PrestagedVmdkBase)) {
			return false;
		}
		PrestagedVmdkBase other = (PrestagedVmdkBase) obj;
		return Objects.equal(datastoreName, other.datastoreName) && Objects.equal(path, other.path);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(datastoreName, path);
	}
}
