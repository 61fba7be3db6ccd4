/*
 * Reads and writes NTFS metadata that is exposed as extended attributes, using native methods from
 * the hivex_jni library: the DOS short name, raw ACL bytes and junction-point reparse data.
 * Junction targets are decoded and encoded in Java. They use little-endian byte buffers with a
 * 16-byte header followed by a name area, built and parsed with the byte helpers below. The public
 * methods keep no state, and each maps to one or two native calls.
 */
package com.selretec.uvra.sysprep.hivex;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class FileExtendedAttribute {
	static {
		// The native library must load before any native method below can run; if it cannot be
		// loaded, class initialization fails.
		System.loadLibrary("hivex_jni");
	}

// Return an NTFS extended attribute
//  throw FileExtendedAttributeException on error
	private static native byte[] _getxattr(String target,String attribute) throws FileExtendedAttributeException;
	private static native byte[] _lgetxattr(String target,String attribute) throws FileExtendedAttributeException;
	private static native void _setxattr(String target,String attribute,byte[] value,int flags) throws FileExtendedAttributeException;
	private static native void _lsetxattr(String target,String attribute,byte[] value,int flags) throws FileExtendedAttributeException;
	private static native void _lremovexattr(String target,String attribute) throws FileExtendedAttributeException;
	private static native void _link(String src,String dst) throws FileExtendedAttributeException;

	public static String getNtfsDosName(String path) throws FileExtendedAttributeException {
		// Decodes the attribute bytes with the platform default charset, the same charset
		// setNtfsDosName uses to encode them.
		return new String(_lgetxattr(path,"system.ntfs_dos_name"));
	}
	
	public static void setNtfsDosName(String path, String name) throws FileExtendedAttributeException {
		// The name is encoded with the platform default charset before it reaches native code.
		_lsetxattr(path,"system.ntfs_dos_name",name.getBytes(),0);
	}
	
	public static void removeNtfsDosName(String path) throws FileExtendedAttributeException {
		// Removes the short-name attribute itself rather than writing an empty value.
		_lremovexattr(path,"system.ntfs_dos_name");
	}
	
	/**
	 * Holds the two names decoded from a junction's reparse data; either name stays null when its
	 * length field in the buffer is zero.
	 */
	public static class JunctionPointData {
		public String substituteName;
		public String printName;
	}
	
	/**
	 * Compared against the first four bytes of the reparse buffer. The high bit is set, so as a
	 * Java int it is negative, and intFromBytes produces the same bit pattern.
	 */
	public static final int IO_REPARSE_TAG_MOUNT_POINT = 0xA0000003;
	
	/**
	 * Reads the raw reparse buffer and decodes the substitute and print names; any tag other than
	 * a mount point is rejected before the name fields are read.
	 */
	public static JunctionPointData getJuctionPointTarget(String path) throws FileExtendedAttributeException {
		byte[] reparseData = _lgetxattr(path,"system.ntfs_reparse_data");
		int tag = intFromBytes(reparseData,0);
		if (tag != IO_REPARSE_TAG_MOUNT_POINT ) {
			throw new FileExtendedAttributeException("unknown reparse tag: " + tag);
		}
		// The offsets at bytes 8 and 12 are relative to the name area that starts at byte 16, and
		// lengths count bytes, not characters; offset 18 with length 8 selects bytes 34 through
		// 41, which is four UTF-16LE characters.
		short substituteNameOffset = shortFromBytes(reparseData,8);
		short substituteNameLength = shortFromBytes(reparseData,10);
		short printNameOffset = shortFromBytes(reparseData,12);
		short printNameLength = shortFromBytes(reparseData,14);
		JunctionPointData jpd = new JunctionPointData();
		if (substituteNameLength != 0) {
			// copyOfRange excludes its upper bound, so the slice holds exactly length bytes, and
			// any terminator after the name is left out.
			byte[] name = Arrays.copyOfRange(reparseData, 16 + substituteNameOffset, 16 + substituteNameOffset + substituteNameLength);
			try {
				jpd.substituteName = new String(name,"UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				// UTF-16LE is a charset every Java platform must support; this branch only rewraps
				// the checked exception so the method keeps its single exception type.
				FileExtendedAttributeException e1 = new FileExtendedAttributeException(e.getMessage());
				e1.initCause(e);
				throw e1;
			}
		}
		if (printNameLength != 0) {
			byte[] name = Arrays.copyOfRange(reparseData, 16 + printNameOffset, 16 + printNameOffset + printNameLength);
			try {
				jpd.printName = new String(name,"UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				FileExtendedAttributeException e1 = new FileExtendedAttributeException(e.getMessage());
				e1.initCause(e);
				throw e1;
			}
		}
		return jpd;
	}
	
	/**
	 * Decodes two bytes little-endian into a signed short; bytes 0x10, 0x00 give 16.
	 */
	private static short shortFromBytes(byte[] array,int start) {
		short value = 0;
		for (int i=0;i<2;i++) {
			short b = (short)(array[start+i] & 0xFF);
			value = (short)(value + (b << (i * 8)));
		}
		return value;
	}
	
	/**
	 * Decodes four bytes little-endian; bytes 0x03, 0x00, 0x00, 0xA0 give 0xA0000003.
	 */
	private static int intFromBytes(byte[] array,int start) {
		int value = 0;
		for (int i=0;i<4;i++) {
			int b = (array[start+i] & 0xFF);
			value += b << (i * 8);
		}
		return value;
	}
	
	/**
	 * Builds a mount-point reparse buffer for a drive-letter target and writes it as the path's
	 * reparse attribute.
	 */
	public static void setJuctionPointTarget(String path, String targetPath) throws FileExtendedAttributeException {
		// Only paths that start with a drive letter, a colon and a backslash, such as C:\Windows,
		// pass; relative and UNC paths are rejected before any bytes are built.
		if (!targetPath.matches("^[a-zA-Z]:\\\\.*")) {
			throw new FileExtendedAttributeException("Target path '" + targetPath + "' is not an absolute path");
		}
		byte[] printName;
		try {
			printName = targetPath.getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			FileExtendedAttributeException e1 = new FileExtendedAttributeException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		byte[] substitutedName;
		try {
			// The substitute name carries the \??\ prefix, while the print name is the plain
			// target path.
			substitutedName = ("\\??\\" + targetPath).getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			FileExtendedAttributeException e1 = new FileExtendedAttributeException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		byte[] unicodeNull = new byte[2];
		
		unicodeNull[1] = 0;
		unicodeNull[0] = 0;
		// For the target C:\x, the print name is 8 bytes and the substitute name \??\C:\x is 16
		// bytes, so dataLength is 8+16+2+8+2 = 36 and the buffer is 44 bytes; the leading 8 covers
		// the four offset and length fields, and each 2 is a UTF-16 null terminator.
		int dataLength = 8 + substitutedName.length + 2 + printName.length + 2;
		// The extra 8 bytes hold the tag, length and reserved header fields. Java zero-fills new
		// arrays, so both terminator gaps stay zero without explicit writes.
		byte[] reparseData = new byte[8 + dataLength];
		intToBytes(reparseData,0,IO_REPARSE_TAG_MOUNT_POINT);
		// This header length equals dataLength, which is everything after the first 8 bytes.
		shortToBytes(reparseData,4,(short)(substitutedName.length + 2 + printName.length + 2 + 8));
		shortToBytes(reparseData,6,(short)0);
		shortToBytes(reparseData,8,(short)0);
		shortToBytes(reparseData,10,(short)substitutedName.length);
		// The print name follows the substitute name and its 2-byte terminator, so its offset is
		// substitutedName.length + 2, which is 18 in the C:\x example.
		shortToBytes(reparseData,12,(short)(substitutedName.length + 2));
		shortToBytes(reparseData,14,(short)printName.length);
		System.arraycopy(substitutedName, 0, reparseData, 16, substitutedName.length);
		System.arraycopy(printName, 0, reparseData, 16 + substitutedName.length + 2,printName.length);
		_lsetxattr(path,"system.ntfs_reparse_data",reparseData,0);
	}
	
	/**
	 * Writes the low byte first, matching shortFromBytes.
	 */
	private static void shortToBytes(byte[] array,int start,short value) {
		array[start] = (byte)(value & 0xFF);
		array[start + 1] = (byte)((value>>8) & 0xFF);
	}
	
	/**
	 * Little-endian counterpart of intFromBytes; the low byte goes at start.
	 */
	private static void intToBytes(byte[] array,int start,int value) {
		array[start] = (byte)(value & 0xFF);
		array[start + 1] = (byte)((value>>8) & 0xFF);
		array[start + 2] = (byte)((value>>16) & 0xFF);
		array[start + 3] = (byte)((value>>24) & 0xFF);
	}
	
	
	/**
	 * Copies the source's ACL attribute bytes to the destination unchanged, without decoding them.
	 */
	public static void copyNtfsAcls(String srcPath, String destPath) throws FileExtendedAttributeException {
		byte[] acl = _lgetxattr(srcPath, "system.ntfs_acl");
		_lsetxattr(destPath,"system.ntfs_acl",acl,0);
	}
	
	/**
	 * Delegates straight to the native call; the Java side adds no checks on either path.
	 */
	public static void link(String src,String dst) throws FileExtendedAttributeException {
		_link(src,dst);
	}

}
