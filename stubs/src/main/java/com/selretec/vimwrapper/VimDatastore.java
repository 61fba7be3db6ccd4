/* Stand-in for the hypervisor: a datastore of a host, a local directory whose path is its URL. */
package com.selretec.vimwrapper;

import com.google.common.collect.Lists;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.apache.commons.io.FileUtils;

import vim25.FileInfo;
import vim25.ManagedObjectReference;

@XmlAccessorType(XmlAccessType.FIELD)
public class VimDatastore implements IVimDatastore {

	@XmlAttribute
	private String name;
	@XmlAttribute
	private String url;
	@XmlAttribute
	private long capacity;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getFormattedVolumeName() {
		return "[" + name + "]";
	}

	@Override
	public ManagedObjectReference getManagedObject() {
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType("Datastore");
		mor.setValue(name);
		return mor;
	}

	@Override
	public long getCapacity() {
		return capacity;
	}

	@Override
	public long getFreeSpace() {
		return Math.max(0, capacity - getProvisionedSpace());
	}

	@Override
	public long getMaxFileSize() {
		return capacity;
	}

	/** The sizes of the files on it, as provisioned: sparse files count whole. */
	@Override
	public long getProvisionedSpace() {
		return FileUtils.sizeOfDirectory(new File(url));
	}

	@Override
	public boolean isReadOnly() {
		return !new File(url).canWrite();
	}

	/** The names of the files in the pattern's folder, "/folder/*.vmdk", that match its last part. */
	@Override
	public List<FileInfo> getFiles(String pattern, SearchDepth depth) {
		File folder = new File(url, pattern.substring(0, pattern.lastIndexOf('/')));
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern.substring(pattern.lastIndexOf('/') + 1));
		List<FileInfo> result = Lists.newArrayList();
		File[] files = folder.listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.isFile() && matcher.matches(Paths.get(file.getName()))) {
				FileInfo info = new FileInfo();
				info.setPath(file.getName());
				result.add(info);
			}
		}
		return result;
	}
}
