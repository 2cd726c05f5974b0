/*
 * Reads and writes chars and ints at absolute offsets of a byte array, in the byte order the
 * caller picks.
 */
package com.fenreren.microbsp.microui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads and writes chars and ints in a byte array in a chosen byte order.
 */
public class Tools {

	public static char getChar(byte[] array, int offset, boolean bigEndian) {
		return buffer(array, bigEndian).getChar(offset);
	}

	public static void setChar(byte[] array, char value, int offset, boolean bigEndian) {
		buffer(array, bigEndian).putChar(offset, value);
	}

	public static int getInt(byte[] array, int offset, boolean bigEndian) {
		return buffer(array, bigEndian).getInt(offset);
	}

	public static void setInt(byte[] array, int value, int offset, boolean bigEndian) {
		buffer(array, bigEndian).putInt(offset, value);
	}

	private static ByteBuffer buffer(byte[] array, boolean bigEndian) {
		// Each call wraps the caller's array anew, so writes land directly in it: bytes 0x12, 0x34
		// read as char 0x1234 big-endian and 0x3412 little-endian; an offset too close to the end
		// throws IndexOutOfBoundsException.
		return ByteBuffer.wrap(array).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
	}
}
