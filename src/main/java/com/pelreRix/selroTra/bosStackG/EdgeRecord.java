/*
 * Names the offsets of the edge walk state, one 4-byte int each, so EdgeStepper reads and writes
 * them through DataView's big-endian int accessors.
 */
package com.pelreRix.selroTra.bosStackG;

import selroTra.selroTra.DataView;

/**
 * A 40-byte polygon edge in memory, stepped by {@link EdgeStepper}. Offsets: 0 rows left, 4 dx,
 * 8 dy, 12 x direction, 16 error term, 20 min x, 24 x, 28 max x (the run on the current row),
 * 32 end x, 36 first x of the next row.
 */
public class EdgeRecord extends DataView {

	public static final int COUNT = 0;
	public static final int DX = 4;
	public static final int DY = 8;
	public static final int STEP_X = 12;
	public static final int ERROR = 16;
	public static final int MIN_X = 20;
	public static final int X = 24;
	public static final int MAX_X = 28;
	public static final int END_X = 32;
	public static final int NEXT_X = 36;

	public EdgeRecord(int address) {
		super(address);
	}

	/**
	 * @return the rows left after this one; negative once the edge has passed its last row.
	 */
	public int decrementCount() {
		// Example: a count of 0 becomes -1, after which EdgeStepper.step leaves the record
		// unchanged.
		int count = getInt(COUNT) - 1;
		set(COUNT, count);
		return count;
	}
}
