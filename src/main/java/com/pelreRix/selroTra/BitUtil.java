/*
 * Static helpers that build ints and chars from single bytes of a ByteSource in either byte order,
 * plus small integer and byte-flag arithmetic.
 */
package com.pelreRix.selroTra;

import selroTra.selroTra.ByteSource;

/**
 * Byte reading and bit flag helpers.
 */
public class BitUtil {

	public static int readIntOrdered(ByteSource array, int offset, boolean littleEndian) {
		// Each byte below the top one is masked after shifting, so a sign-extended value can't
		// spill into higher bits. Bytes 01 02 03 04 give 0x04030201 little-endian and 0x01020304
		// otherwise.
		return littleEndian ? ((selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 0) & 0xFF)) | ((selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 1) << 8) & 0xFF00) | ((selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 2) << 16) & 0xFF0000) | (selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 3) << 24) : (((selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 3)) & 0xFF)) | ((selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 2) << 8) & 0xFF00) | ((selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 1) << 16) & 0xFF0000) | ( selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 0) << 24);
	}

	public static int toUnsignedByte(int i) {
		return i & 0xFF;
	}

	public static char readCharOrdered(ByteSource array, int offset, boolean littleEndian) {
		return (char) (littleEndian ? ((selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 0)) & 0xFF) | ((selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 1) << 8) & 0xFF00) : ((selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 1)) & 0xFF) | (((selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 0)) << 8) & 0xFF00));
	}

	//reads two bytes, most significant first
	public static char readCharBigEndian(ByteSource array, int offset) {
		// The high byte is not masked, because the char cast drops everything above bit 15.
		return (char) ((selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 0) << 8) | (selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset + 1) & 0xFF));
	}
	
	public static int readUnsignedByte(ByteSource array, int offset) {
		return selroTra.selroTra.selroTra.ByteAccess.readByte(array, offset) & 0xFF;
	}


	//rounds val up to a multiple of alignment (a power of two)
	public static int alignUp(int val, int alignment) {
		int step = alignment - 1;
		// Example: val 13 with alignment 8 gives step 7, then 20 & ~7 = 16. A val that is already
		// aligned is returned unchanged.
		return (val + step ) & (~step);
	}
	//min
	public static int min(int val1, int val2) {
		return val1 < val2? val1 : val2;
	}
	//max
	public static int max(int val1, int val2) {
		return val1 < val2? val2 : val1;
	}


	public static boolean hasFlag(byte flags, int flag) {
		// True only when every bit of flag is set, so a multi-bit flag needs all of its bits. Flag
		// 0 always gives true.
		return (flags & flag) == flag;
	}
	public static byte setFlag(byte flags, int flag) {
		// The byte cast drops any bits of flag above bit 7.
		return (byte) (flags | flag);
	}
	public static byte clearFlag(byte flags, int flag) {
		return (byte) (flags & ~flag);
	}
	public static byte withFlag(byte flags, int flag, boolean enable) {
		return enable ? setFlag(flags, flag) : clearFlag(flags,  flag);
	}
}
