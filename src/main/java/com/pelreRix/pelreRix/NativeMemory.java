/*
 * Wraps Memory allocation so that a failure is reported as -1 rather than thrown.
 */
package com.pelreRix.pelreRix;

import selroTra.selroTra.Memory;

/**
 * Reserves and frees zeroed blocks in the global address space.
 */
public class NativeMemory {

	/**
	 * @return the address of a new block of {@code size} bytes, or -1 when it cannot be had.
	 */
	public static int reserve(int size) {
		// A negative size returns -1 without reaching the allocator.
		if (size < 0) {
			return -1;
		}
		try {
			return Memory.allocate(size);
		} catch (OutOfMemoryError e) {
			return -1;
		}
	}

	/**
	 * Frees a block returned by {@link #reserve}.
	 */
	public static void free(int address) {
		Memory.free(address);
	}
}
