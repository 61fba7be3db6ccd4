/*
 * Holds one registry value's name, type and data. Equality, hashing and ordering all derive from
 * one canonical text form, so the three stay consistent for TreeSet and set comparison.
 */
package com.selretec.uvra.sysprep.hivex;

public class RegistryValue implements Comparable<RegistryValue>  {
	/**
	 * These fields are package-private; Registry fills them directly.
	 */
	String name;
	int type;
	Object value;
	
	/**
	 * The default type is REG_NONE, so a value with nothing set renders as @=hex(0):.
	 */
	RegistryValue() {
		type = Registry.REG_NONE;
	}
	
	RegistryValue(String name,int type,Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RegistryValue other = (RegistryValue) obj;

		return this.toString().equals(other.toString());
	} // equals()

	@Override
	public String toString() {
		String rvl;
		if (name == null || name.length() == 0) {
			rvl = "@";
		} else {
			rvl = "\"" + name.toLowerCase() + "\"";
		}
		rvl += "=";
		// Types outside the listed cases leave only the name and the equals sign.
		switch (type) {
			case Registry.REG_NONE :
			// Binary-style types cast value to byte[]; bytes 0x0A and 0xFF give hex(3): 0aff, with
			// one space before the first byte.
			case Registry.REG_BINARY:
			case Registry.REG_FULL_RESOURCE_DESCRIPTOR:
			case Registry.REG_RESOURCE_LIST:
			case Registry.REG_RESOURCE_REQUIREMENTS_LIST:
				rvl+= "hex(" + type + "):";
				byte[] bytes = (byte[])value;
				if (bytes != null) {
					boolean first = true;
					for (byte b: bytes) {
						if (first) {
							rvl += " ";
							first = false;
						}
						// Each byte prints as two hex digits without separators: 0x0A gives "0a"
						// and 0xFF gives "ff".
						rvl+= String.format("%02x", b & 0xff);
					}
				}
				break;
			case Registry.REG_SZ:
			case Registry.REG_EXPAND_SZ:
			case Registry.REG_LINK:
				// String types cast value to String, and a null value prints as an empty string.
				rvl+= "str(" + type + "):\"" + ( value == null ? "" : (String)value) + "\"";
				break;
			case Registry.REG_DWORD:
				// The DWORD and QWORD cases unbox value, so it must be a non-null Integer or Long
				// respectively.
				int dword = (int) value;
				rvl += "dword:0x" + Integer.toHexString(dword);
				break;
			case Registry.REG_DWORD_BIG_ENDIAN:
				dword = (int) value;
				rvl += "dword(5):0x" + Integer.toHexString(dword);
				break;
			case Registry.REG_MULTI_SZ:
				rvl += "strs:";
				// Null and empty entries are skipped, so {"a", "", "b"} gives strs:"a"|"b".
				String[] strs = (String[])value;
				if (strs != null) {
					boolean first = true;
					for (String s: strs) {
						if (s != null && s.length() != 0) {
							if (!first) {
								rvl += "|";
							} else {
								first = false;
							}
							rvl += "\"" + s + "\"";
						}
					}
				}
				break;
			case Registry.REG_QWORD:
				long qword = (long)value;
				rvl += "qword:0x" + Long.toHexString(qword);
		}
		return rvl;
	} // toString()

	@Override
	public int compareTo(RegistryValue o) {
		return this.toString().compareTo(o.toString());
	}
} // RegistryValue
