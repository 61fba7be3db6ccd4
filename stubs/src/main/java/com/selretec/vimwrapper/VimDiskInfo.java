/* Stand-in for the hypervisor: a virtual disk of a job, where its file lies and on which SCSI slots it sits. */
package com.selretec.vimwrapper;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import vim25.ManagedObjectReference;

public class VimDiskInfo {

	public enum BlockDeviceType {
		PARTITION, LVM_PHYSICAL, LVM_LOGICAL
	}

	private String uvraVolumePersistedStateKey;
	private String volumeName;
	private boolean owningVolumeGroupIsPreexisting;
	private VirtualDiskType diskType;
	private String file;
	private String fullFile;
	private String datastoreName;
	private String datastoreUrl;
	private ManagedObjectReference datastoreMob;
	private String mode;
	private long sizeMB;
	private boolean boot;
	private int applianceBus;
	private int applianceUnitNumber;
	private Integer applianceCtrlKey;
	private int sourceUnitNumber;
	private int replicaBus;
	private int replicaUnitNumber;
	private Integer replicaCtrlKey;
	private BlockDeviceType blockDeviceType;
	private String blockDevice;
	private String preexistingDiskPath;

	public String getUvraVolumePersistedStateKey() {
		return uvraVolumePersistedStateKey;
	}

	public void setUvraVolumePersistedStateKey(String uvraVolumePersistedStateKey) {
		this.uvraVolumePersistedStateKey = uvraVolumePersistedStateKey;
	}

	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}

	public void setOwningVolumeGroupIsPreexisting(boolean owningVolumeGroupIsPreexisting) {
		this.owningVolumeGroupIsPreexisting = owningVolumeGroupIsPreexisting;
	}

	public void setDiskType(VirtualDiskType diskType) {
		this.diskType = diskType;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFullFile() {
		return fullFile;
	}

	public void setFullFile(String fullFile) {
		this.fullFile = fullFile;
	}

	public String getDatastoreName() {
		return datastoreName;
	}

	public void setDatastoreName(String datastoreName) {
		this.datastoreName = datastoreName;
	}

	public String getDatastoreUrl() {
		return datastoreUrl;
	}

	public void setDatastoreUrl(String datastoreUrl) {
		this.datastoreUrl = datastoreUrl;
	}

	public void setDatastoreMob(ManagedObjectReference datastoreMob) {
		this.datastoreMob = datastoreMob;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public long getSizeMB() {
		return sizeMB;
	}

	public void setSizeMB(long sizeMB) {
		this.sizeMB = sizeMB;
	}

	public boolean isBoot() {
		return boot;
	}

	public void setBoot(boolean boot) {
		this.boot = boot;
	}

	public int getApplianceBus() {
		return applianceBus;
	}

	public void setApplianceBus(int applianceBus) {
		this.applianceBus = applianceBus;
	}

	public int getApplianceUnitNumber() {
		return applianceUnitNumber;
	}

	public void setApplianceUnitNumber(int applianceUnitNumber) {
		this.applianceUnitNumber = applianceUnitNumber;
	}

	public void setApplianceCtrlKey(Integer applianceCtrlKey) {
		this.applianceCtrlKey = applianceCtrlKey;
	}

	public void setSourceUnitNumber(int sourceUnitNumber) {
		this.sourceUnitNumber = sourceUnitNumber;
	}

	public int getReplicaBus() {
		return replicaBus;
	}

	public void setReplicaBus(int replicaBus) {
		this.replicaBus = replicaBus;
	}

	public int getReplicaUnitNumber() {
		return replicaUnitNumber;
	}

	public void setReplicaUnitNumber(int replicaUnitNumber) {
		this.replicaUnitNumber = replicaUnitNumber;
	}

	public void setReplicaCtrlKey(Integer replicaCtrlKey) {
		this.replicaCtrlKey = replicaCtrlKey;
	}

	public BlockDeviceType getBlockDeviceType() {
		return blockDeviceType;
	}

	public void setBlockDeviceType(BlockDeviceType blockDeviceType) {
		this.blockDeviceType = blockDeviceType;
	}

	public String getBlockDevice() {
		return blockDevice;
	}

	public void setBlockDevice(String blockDevice) {
		this.blockDevice = blockDevice;
	}

	public String getPreexistingDiskPath() {
		return preexistingDiskPath;
	}

	public void setPreexistingDiskPath(String preexistingDiskPath) {
		this.preexistingDiskPath = preexistingDiskPath;
	}

	/** A disk that already exists: its own file, or in a volume group that already exists. */
	public boolean isPreExisting() {
		return !Strings.isNullOrEmpty(preexistingDiskPath) || owningVolumeGroupIsPreexisting;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).omitNullValues().add("volumeName", volumeName).add("fullFile", fullFile)
				.add("blockDeviceType", blockDeviceType).add("blockDevice", blockDevice).add("sizeMB", sizeMB)
				.add("applianceBus", applianceBus).add("applianceUnitNumber", applianceUnitNumber)
				.add("replicaBus", replicaBus).add("replicaUnitNumber", replicaUnitNumber).toString();
	}
}
