/*
 * Views the 20-byte buffer header as five big-endian int fields at offsets from its address.
 */
package com.pelreRix.selroTra.bosStackG;

import selroTra.selroTra.DataView;

/**
 * The 20-byte header of the polygon buffers: the edge limit, then the addresses of the edge
 * table, the active edge list, the active x values and the edge start rows.
 */
public class HeapBlock extends DataView {

	public HeapBlock(int address) {
		super(address);
	}

	/**
	 * Same as set(offset, value), stored as one int.
	 */
	public void setInt(int offset, int value) {
		set(offset, value);
	}
}
