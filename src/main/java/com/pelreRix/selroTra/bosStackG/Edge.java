package com.pelreRix.selroTra.bosStackG;

/**
 * A polygon edge walked from (x1, y1) up to (x2, y2), y1 > y2, one row per {@link #step()}, with
 * Bresenham's line algorithm. {@code count} is the number of rows left; the caller decrements it
 * before each step. minX and maxX give the run of x the edge covers on the current row, and x
 * where it enters the row. {@link EdgeStepper} does the same over memory.
 */
public class Edge {

	public int count;
	public int x;
	public int minX;
	public int maxX;

	private int dx;
	private int dy;
	private int stepX;
	private int err;
	private int endX;
	private int nextX;

	public void init(int x1, int y1, int x2, int y2) {
		dx = Math.abs(x2 - x1);
		dy = y1 - y2;
		count = dy;
		stepX = x2 < x1 ? -1 : 1;
		err = dx - dy;
		endX = x2;
		nextX = x1;
		scanRow();
	}

	/**
	 * Moves to the next row; an edge past its last row is left as it is.
	 */
	public void step() {
		if (count >= 0) {
			scanRow();
		}
	}

	private void scanRow() {
		int px = nextX;
		x = px;
		minX = px;
		maxX = px;
		// Steps in x until the line moves to the next row; the last row ends at the end point.
		while (!(count == 0 && px == endX)) {
			int e2 = err << 1;
			if (e2 > -dy) {
				err -= dy;
				px += stepX;
			}
			if (e2 < dx) {
				err += dx;
				break;
			}
			minX = Math.min(minX, px);
			maxX = Math.max(maxX, px);
		}
		nextX = px;
	}
}
