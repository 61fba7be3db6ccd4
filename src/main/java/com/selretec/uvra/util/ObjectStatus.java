package com.selretec.uvra.util;

public enum ObjectStatus {
	
	/**
	 * When the elements are same
	 */
	SAME,
	
	/**
	 * When the original is null and the current is not
	 */
	ADDED,
	
	/**
	 * When the original is not null and the current is null
	 */
	REMOVED,
	
	/**
	 * When both are non-null and differ
	 */
	MODIFIED;
}
