/*
 * Keeps the public fields and a private EdgeRecord in step: init and step let EdgeStepper update
 * the record, then copy count, x, minX and maxX out of it.
 */
package com.pelreRix.selroTra.bosStackG;

/**
 * A polygon edge walked from (x1, y1) up to (x2, y2), y1 > y2, one row per {@link #step()}.
 * {@code count} is the number of rows left; the caller decrements it before each step. minX and
 * maxX give the run of x the edge covers on the current row, and x where it enters the row. The
 * walk is {@link EdgeStepper}'s, over a private record.
 */
public class Edge {

	public int count;
	public int x;
	public int minX;
	public int maxX;

	/**
	 * Address 0 gives every edge its own scratch record, so edges never share walk state.
	 */
	private final EdgeRecord record = new EdgeRecord(0);

	public void init(int x1, int y1, int x2, int y2) {
		EdgeStepper.init(record, x1, y1, x2, y2);
		read();
	}

	/**
	 * Moves to the next row; an edge past its last row is left as it is.
	 */
	public void step() {
		// Pushes the caller's decremented count into the record first, since EdgeStepper uses it
		// to decide whether to scan at all and whether this is the last row.
		record.set(EdgeRecord.COUNT, count);
		EdgeStepper.step(record);
		read();
	}

	private void read() {
		count = record.getInt(EdgeRecord.COUNT);
		x = record.getInt(EdgeRecord.X);
		minX = record.getInt(EdgeRecord.MIN_X);
		maxX = record.getInt(EdgeRecord.MAX_X);
	}
}
