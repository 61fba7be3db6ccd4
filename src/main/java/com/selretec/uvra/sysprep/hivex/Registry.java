/*
 * Wraps a registry hive file opened through native hivex_jni calls and exposes its keys and values
 * as Java objects. A Registry holds the native hive handle and a flag saying whether the hive was
 * opened writable. Each RegistryKey is an inner instance that shares that handle and flag, so its
 * node handle only has meaning within its own hive. Every mutating method checks the flag in Java
 * before calling native code. copyTo and equals compare value sets through RegistryValue's text
 * form, so value names match case-insensitively.
 */
package com.selretec.uvra.sysprep.hivex;

import java.util.Arrays;
import java.util.TreeSet;

public class Registry {
	static {
		System.loadLibrary("hivex_jni");
	}
	
	// allowed values of "t" for hivex_value_type() and for hivex_node_set_value()
	public static final int REG_NONE = 0;
	public static final int REG_SZ = 1;
	public static final int REG_EXPAND_SZ = 2;
	public static final int REG_BINARY = 3;
	public static final int REG_DWORD = 4;
	public static final int REG_DWORD_BIG_ENDIAN = 5;
	public static final int REG_LINK = 6;
	public static final int REG_MULTI_SZ = 7;
	public static final int REG_RESOURCE_LIST = 8;
	public static final int REG_FULL_RESOURCE_DESCRIPTOR = 9;
	public static final int REG_RESOURCE_REQUIREMENTS_LIST = 10;
	public static final int REG_QWORD = 11;

	/**
	 * Bit tested in the constructor's flags to mark the hive writable; the flags are also passed
	 * unchanged to the native open.
	 */
	public static final int OPEN_WRITE=4;		
	
	/**
	 * Native hive handle; zero means closed, and close relies on this to skip a second native
	 * close.
	 */
	private long hHive;
	/**
	 * Set once at construction; commit and every mutating key method throw Access denied when it
	 * is false.
	 */
	private boolean writable;

	private static native long _open(String filename,int flags) throws RegistryException;
	private static native void _close(long hHive) throws RegistryException;
	private static native long _root(long hHive)throws RegistryException;
	private static native void _commit(long hHive,String filename,int flags);
	private static native String _node_name(long hHive,long hNodeKey) throws RegistryException;
	private static native long[] _node_children(long hHive,long hNodeKey) throws RegistryException;
	private static native long _node_get_child(long hHive,long hNodeKey,String subKey);
	private static native long _node_get_parent(long hHive,long hNodeKey) throws RegistryException;
	private static native long[] _node_values(long hHive,long hNodeKey) throws RegistryException;
	private static native long _node_get_value(long hive,long hNodeKey,String valueName) throws RegistryException;
	private static native long _node_add_child(long hive,long hNodeKey,String subKey) throws RegistryException;
	private static native void _node_delete_child(long hive,long hNodeKey) throws RegistryException;
	private static native String _value_name(long hive,long hValueKey) throws RegistryException;
	private static native int _value_type(long hive,long hValueKey) throws RegistryException;
	private static native Object _value_value(long hive,long hValueKey) throws RegistryException;
	private static native void _node_set_value(long hive,long hNodeKey,RegistryValue val) throws RegistryException;
	private static native void _node_set_values(long hive,long hNodeKey,RegistryValue[] values)  throws RegistryException;

	/**
	 * Wraps a native open failure in a new exception that names the file and keeps the original
	 * exception as its cause.
	 */
	public Registry(String hiveFilename,int flags) throws RegistryException {
		try {
			hHive = _open(hiveFilename, flags);
			writable = ((flags & OPEN_WRITE) != 0);
		} catch (RegistryException e) {
			RegistryException e1 = new RegistryException("Could not open registry hive file " + hiveFilename + ". " + e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}

	/**
	 * Zeroes the handle after closing, so repeated calls, including the one from finalize, skip
	 * the native close.
	 */
	public void close() throws RegistryException {
		if (hHive!=0) {
			_close(hHive);
		}
		hHive=0;
	} //close()
	
	/**
	 * Calls close when the object is finalized, so a hive the caller never closed can still be
	 * released.
	 */
	@Override
	public void finalize() throws RegistryException {
		this.close();
	}
	
	public long gethHive() {
		return hHive;
	}

	/**
	 * Each call returns a new RegistryKey around the hive's root node handle.
	 */
	public RegistryKey getRoot() throws RegistryException {
		RegistryKey key = new RegistryKey();
		key.hKey = _root(hHive);
		return key;
	}
	
	/**
	 * Fails before reaching native code when the hive was opened without OPEN_WRITE.
	 */
	public void commit() throws RegistryException {
		if (!writable) {
			throw new RegistryException("Access denied");
		}
		_commit(hHive,null,0);
	}
	
	/**
	 * Inner class: each key reads hHive and writable from the Registry that created it.
	 */
	public class RegistryKey {
		/**
		 * Native node handle within the enclosing hive; the native child lookups return zero for a
		 * missing child.
		 */
		private long hKey;

		public long gethKey() {
			return hKey;
		}
		
		/**
		 * Walks every path component except the last, each of which must already exist, then
		 * returns the last child, adding it only if it is absent. So A\B\C needs A and B to exist
		 * and creates at most C. String.split drops trailing empty parts, so A\B\ behaves like
		 * A\B.
		 */
		public RegistryKey createSubKey(String subKey) throws RegistryException {
			if (!writable) {
				throw new RegistryException("Access denied");
			}
			if (subKey == null || subKey.length() == 0) {
				throw new RegistryException("empty subkey name");
			}
			
			String[] keys = subKey.split("\\\\");
			
			long node = this.hKey;
			int i;
			for (i=0;i<keys.length-1;i++) {
				node = _node_get_child(hHive,node,keys[i]);
				if (node == 0) {
					throw new RegistryException("subKey '" + keys[i] + "' not found");
				}
			}
			RegistryKey newKey = new RegistryKey();
			// Reuses an existing child, so calling createSubKey for a key that already exists is
			// not an error.
			newKey.hKey = _node_get_child(hHive,node,keys[i]);
			if (newKey.hKey == 0) {
				newKey.hKey = _node_add_child(hHive,node,keys[i]);
			}
			assert(newKey.hKey != 0);
			
			return newKey;
		} // createSubKey()
		
		/**
		 * Every component must exist; the error names the first missing one, for example B for
		 * A\B\C when A has no child B.
		 */
		public RegistryKey openSubKey(String subKey) throws RegistryException {
			if (subKey == null || subKey.length() == 0) {
				throw new RegistryException("empty subkey name");
			}
			
			String[] keys = subKey.split("\\\\");
			
			long node = this.hKey;
			int i;
			for (i=0;i<keys.length;i++) {
				node = _node_get_child(hHive,node,keys[i]);
				if (node == 0) {
					throw new RegistryException("subKey '" + keys[i] + "' not found");
				}
			}
			RegistryKey newKey = new RegistryKey();
			newKey.hKey = node;
			return newKey;
		} // OpenSubKey()
		
		public void deleteSubKey(String subKey) throws RegistryException {
			this.deleteSubKey(subKey,true);
		}
		
		/**
		 * Looks up one direct child by name without splitting on backslashes, then removes it
		 * through its own node handle.
		 */
		public void deleteSubKey(String subKey,boolean throwOnMissingSubKey) throws RegistryException {
			if (!writable) {
				throw new RegistryException("Access denied");
			}
			
			long node = _node_get_child(hHive,this.hKey,subKey);
			if (node == 0) {
				if (throwOnMissingSubKey) {
					throw new RegistryException("subKey '" + subKey + "' not found"); 
				}
			} else {
				_node_delete_child(hHive,node); 
			}
		} // deleteSubKey()
		
		/**
		 * A null child array from native code means no subkeys and becomes an empty array, so
		 * callers can loop without a null check.
		 */
		public String[] getSubKeyNames() throws RegistryException {
			long[] subNodes = _node_children(hHive, hKey);
			if (subNodes == null) {
				return new String[0];
			}
			String[] subKeyNames = new String[subNodes.length];
			for (int i=0;i<subNodes.length;i++) {
				subKeyNames[i] = _node_name(hHive,subNodes[i]);
			}
			return subKeyNames;
		} // getSubKeyNames()
		
		/**
		 * Follows the same null-to-empty rule as getSubKeyNames, applied to the key's values.
		 */
		public String[] getValueNames() throws RegistryException {
			long[] vals = _node_values(hHive, hKey);
			if (vals == null) {
				return new String[0];
			}
			String[] valNames = new String[vals.length];
			for (int i=0;i<vals.length;i++) {
				valNames[i] = _value_name(hHive,vals[i]);
			}
			return valNames;
		} // getValueNames()

		/**
		 * Makes two native calls: one looks up the value handle by name, the other reads its data.
		 */
		public Object getValue(String name) throws RegistryException {
			long val = _node_get_value(hHive, hKey, name);
			return _value_value(hHive, val);
		} // getValue()
		
		public int getValueKind(String name) throws RegistryException {
			long val = _node_get_value(hHive, hKey, name);
			return _value_type(hHive, val);
		} // getValueKind()
		
		/**
		 * Makes three native calls per value to fill in its name, type and data.
		 */
		public RegistryValue[] getValues() throws RegistryException {
			long[] vals = _node_values(hHive, hKey);
			if (vals == null) {
				return new RegistryValue[0];
			}
			RegistryValue[] regValues = new RegistryValue[vals.length];
			for (int i=0;i<vals.length;i++) {
				regValues[i] = new RegistryValue();
				regValues[i].name = _value_name(hHive, vals[i]);
				regValues[i].type = _value_type(hHive, vals[i]);
				regValues[i].value = _value_value(hHive, vals[i]);
			}
			return regValues;
		} // getValues()
		
		/**
		 * Packs the arguments into a RegistryValue so the native setter receives name, type and
		 * data together.
		 */
		public void setValue(String name,Object value,int type) throws RegistryException {
			if (!writable) {
				throw new RegistryException("Access denied");
			}
			RegistryValue regValue = new RegistryValue();
			regValue.name = name;
			regValue.type = type;
			regValue.value = value;
			_node_set_value(hHive,hKey,regValue);
		} // setValue()
		
		/**
		 * Passes the array straight to native code; deleteValue and copyTo send a key's complete
		 * value list through here.
		 */
		public void setValues(RegistryValue[] values) throws RegistryException {
			if (!writable) {
				throw new RegistryException("Access denied");
			}
			_node_set_values(hHive,hKey,values);
		} // setValues()
		
		public void deleteValue(String nameToDelete) throws RegistryException {
			this.deleteValue(nameToDelete,true);
		}
		
		/**
		 * Matches names case-insensitively. When nothing matches, it throws or returns quietly
		 * depending on throwOnMissingValue; otherwise nothing is written until the whole list has
		 * been rebuilt.
		 */
		public void deleteValue(String nameToDelete,boolean throwOnMissingValue) throws RegistryException {
			if (!writable) {
				throw new RegistryException("Access denied");
			}
			String[] names = getValueNames();
			if (names == null) {
				if (throwOnMissingValue) {
					throw new RegistryException("value '" + nameToDelete + "' not found");
				}
			} else {
				boolean found = false;
				for (String name: names) {
					if (name.equalsIgnoreCase(nameToDelete)) {
						found = true;
						break;
					}
				}
				if (!found) {
					if (throwOnMissingValue) {
						throw new RegistryException("value '" + nameToDelete + "' not found");
					}
				} else {
					// Rebuilds every other value from its name, re-reading type and data, and
					// leaves each matching slot null before passing the full array to setValues;
					// values Foo and Bar with nameToDelete foo give {null, Bar}.
					RegistryValue[] values = new RegistryValue[names.length];
					for (int i=0;i<names.length;i++) {
						if (names[i].equalsIgnoreCase(nameToDelete)) {
							values[i] = null;
						} else {
							values[i] = new RegistryValue();
							values[i].name = names[i];
							values[i].type = getValueKind(names[i]);
							values[i].value = getValue(names[i]);
						}
					}
					setValues(values);
				}
			}
		} // deleteValue()
		
		/**
		 * Creates or reuses the subkey path, opens regDataFile with flags 0 so that hive is not
		 * writable, and copies its root tree into the subkey.
		 */
		public void restoreKey(String subKeyPath, String regDataFile) throws RegistryException {
			RegistryKey key = createSubKey(subKeyPath);
			Registry h = new Registry(regDataFile, 0);  // No need for OPEN_WRITE flag here
			h.getRoot().copyTo(key);
		}
		
		/**
		 * Makes destKey mirror this key. Subkeys come first, each created in the destination and
		 * copied recursively, then values, then destination subkeys missing here are removed. The
		 * destination hive must be writable, because createSubKey checks this.
		 */
		public void copyTo(RegistryKey destKey) throws RegistryException
		{
			String[] srcSubKeys = getSubKeyNames();
			if (srcSubKeys != null) {
				for (String subKey: srcSubKeys) {
					RegistryKey srcSubKey = openSubKey(subKey);
					RegistryKey destSubKey= destKey.createSubKey(subKey);
					srcSubKey.copyTo(destSubKey);
				}
			}

			RegistryValue[] vals = getValues();
			// Compares values as sets of RegistryValue text forms, so order and name case are
			// ignored; the destination is rewritten only when the sets differ.
			TreeSet<RegistryValue> setVals = new TreeSet<RegistryValue>(Arrays.asList(vals));
			RegistryValue[] destVals = destKey.getValues();
			TreeSet<RegistryValue> setDestValus = new TreeSet<RegistryValue>(Arrays.asList(destVals));
			if (!setVals.equals(setDestValus)) {
				destKey.setValues(vals);
			}
			String[] destSubKeys = destKey.getSubKeyNames();
			// Destination subkeys that match no source name case-insensitively are deleted; a
			// source with A and B turns a destination with A, B and C into A and B.
			for (String destSubKey: destSubKeys) {
				boolean found = false;
				for (String subSubKey: srcSubKeys) {
					if (subSubKey.equalsIgnoreCase(destSubKey)) {
						found = true;
						break;
					}
				}
				if (!found) {
					destKey.deleteSubKey(destSubKey);
				}
			}
		} // copyTo()

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			try {
				String[] subKeyNames = getSubKeyNames();
				for (String subKeyName: subKeyNames) {
					result = prime * result + subKeyName.toLowerCase().hashCode();
				}
			} catch (RegistryException e) { }
			try {
				String[] valNames = getValueNames();
				for (String valName: valNames) {
					result = prime * result + valName.toLowerCase().hashCode();
				}
			} catch (RegistryException e) { }
			return result;
		} // hashCode()

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			RegistryKey other = (RegistryKey) obj;

			try {
				String[] subKeyNames;
				subKeyNames = getSubKeyNames();

				// Each subkey of this key must open in other and compare equal recursively.
				for (String keyName: subKeyNames) {
					RegistryKey subKey = openSubKey(keyName);
					RegistryKey otherSubKey = other.openSubKey(keyName);
					if (!subKey.equals(otherSubKey)) {
						return false;
					}
				}
				subKeyNames = other.getSubKeyNames();
				// Opening each of other's subkey names in this key checks the reverse direction; a
				// missing name throws, and the catch returns false.
				for (String keyName: subKeyNames) {
					@SuppressWarnings("unused")
					RegistryKey otherSubKey = openSubKey(keyName);
				}
				
				// Values compare as sets of RegistryValue text forms, ignoring order and name
				// case.
				TreeSet<RegistryValue> vals = new TreeSet<RegistryValue>(Arrays.asList(getValues()));
				TreeSet<RegistryValue> otherVals = new TreeSet<RegistryValue>(Arrays.asList(other.getValues()));
				
				return vals.equals(otherVals);
				
			} catch (RegistryException e) {
				return false;
			}
		} // equals()
		
	} // RegistryKey()
} //class Registry
