/*
 * init fills the record from the end points and scans the first row; each later step scans one
 * more row from where the previous scan stopped, carrying the error term and the next x in the
 * record.
 */
package com.pelreRix.selroTra.bosStackG;

/**
 * Walks an {@link EdgeRecord} from (x1, y1) up to (x2, y2), y1 > y2, one row per step, with
 * Bresenham's line algorithm. After each step the record holds the run of x the edge covers on
 * the row: min x, max x, and x where the edge enters the row.
 */
public class EdgeStepper {

	public static void init(EdgeRecord e, int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x2 - x1);
		int dy = y1 - y2;
		// COUNT starts at dy, so an edge covers dy + 1 rows, counted down to 0.
		e.set(EdgeRecord.COUNT, dy);
		e.set(EdgeRecord.DX, dx);
		e.set(EdgeRecord.DY, dy);
		e.set(EdgeRecord.STEP_X, x2 < x1 ? -1 : 1);
		e.set(EdgeRecord.ERROR, dx - dy);
		e.set(EdgeRecord.END_X, x2);
		e.set(EdgeRecord.NEXT_X, x1);
		scanRow(e);
	}

	/**
	 * Moves to the next row; an edge past its last row is left as it is.
	 */
	public static void step(EdgeRecord e) {
		if (e.getInt(EdgeRecord.COUNT) >= 0) {
			scanRow(e);
		}
	}

	private static void scanRow(EdgeRecord e) {
		int dx = e.getInt(EdgeRecord.DX);
		int dy = e.getInt(EdgeRecord.DY);
		int stepX = e.getInt(EdgeRecord.STEP_X);
		int err = e.getInt(EdgeRecord.ERROR);
		int endX = e.getInt(EdgeRecord.END_X);
		// On the last row the loop runs until x reaches the end point, so the final run ends
		// exactly at x2.
		boolean lastRow = e.getInt(EdgeRecord.COUNT) == 0;
		int first = e.getInt(EdgeRecord.NEXT_X);
		int x = first;
		int min = x;
		int max = x;
		// Steps in x until the line moves to the next row; the last row ends at the end point.
		while (!(lastRow && x == endX)) {
			int e2 = err << 1;
			if (e2 > -dy) {
				err -= dy;
				x += stepX;
			}
			if (e2 < dx) {
				err += dx;
				// The break leaves x already moved into the next row; it is stored as NEXT_X
				// without joining this row's run. Example (0, 3) to (6, 0): the rows cover 0-1,
				// 2-3, 4-5, then 6.
				break;
			}
			min = Math.min(min, x);
			max = Math.max(max, x);
		}
		e.set(EdgeRecord.ERROR, err);
		e.set(EdgeRecord.NEXT_X, x);
		e.set(EdgeRecord.MIN_X, min);
		// X is where this scan started, the point where the edge enters the row.
		e.set(EdgeRecord.X, first);
		e.set(EdgeRecord.MAX_X, max);
	}
}
