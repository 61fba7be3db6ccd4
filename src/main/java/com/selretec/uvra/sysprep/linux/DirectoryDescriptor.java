package com.selretec.uvra.sysprep.linux;

/**
 * Directory metadata
 */
public class DirectoryDescriptor {
	/**
	 * Immutable. Mode, owner and group may be null; DirectoryMaker skips the matching step when
	 * one is null or empty.
	 */
	private final String name;
	private final String mode;
	private final String owner;
	private final String group;

	/**
	 * Constructs an instance
	 * 
	 * @param name
	 *            the directory path
	 * @param mode
	 *            the access mode
	 * @param owner
	 *            the owner name
	 * @param group
	 *            the group name
	 */
	public DirectoryDescriptor(String name, String mode, String owner, String group) {
		this.name = name;
		this.mode = mode;
		this.owner = owner;
		this.group = group;
	}

	/**
	 * The shorter constructors leave the omitted fields null.
	 */
	public DirectoryDescriptor(String name) {
		this(name, null, null, null);
	}

	public DirectoryDescriptor(String name, String mode) {
		this(name, mode, null, null);
	}

	/**
	 * Returns the directory name (full path)
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the access mode
	 * 
	 * @return the mode
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * Returns the owner name
	 * 
	 * @return the owner name
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * Returns the group name
	 * 
	 * @return the group name
	 */
	public String getGroup() {
		return group;
	}
}
