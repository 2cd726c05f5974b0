package com.pelreRix.selroTra.bosStackG;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Memory;
import selroTra.selroTra.selroTra.ByteAccess;

import com.pelreRix.selroTra.DisplayDriver;

/**
 * Scanline polygon fill over raw memory buffers. All calls share one static buffer set, so fills
 * must not overlap in time.
 */
public class PolygonFiller {
	public static final int LARGE_OFFSET = 100000;
	private static final int SMALL_OFFSET = 50000;
	private static int cachedBufferEnd;

	/**
	 * Fill the given polygon. The outline is closed from the last point back to the first
	 */
	public static void fill(DisplayDriver displayDriver, int layerIndex, ByteSource polygon, int nbPoints,
	                               boolean clip) {
		// An end address of zero means there are no buffers, and nothing is drawn.
		int bufferEnd = initBuffers(displayDriver);
		if (bufferEnd == 0) {
			return;
		}

		HeapBlock header = new HeapBlock(bufferEnd);
		// The count is in ints, two per point; for example 6 ints give 3 points. An odd trailing
		// int is ignored.
		nbPoints >>= 1;
		if (nbPoints == 0) {
			return;
		}

		// addresses of the edge records
		int edgeTable = header.getInt(4);
		// edgeY
		int edgeYs = header.getInt(16);
		int nbEdges = -1;
		int yMax;
		// Both bounds start from the first point's y, at byte 4.
		int yMin = yMax = polygon.readInt(4 + polygon.getAddress());

		int nextIndex = 0;
		// Walks the points from last to first, pairing each with the next one. For 3 points: point
		// 2 with point 0, then 1 with 2, then 0 with 1. Each y is read once as y1, so the bounds
		// cover every point.
		for (int i = nbPoints << 1, j = nbPoints; --j >= 0; ) {
			// compute the vertical minmax
			nextIndex = i == nbPoints << 1 ? 0 : i;
			int y1 = polygon.readInt((i << 2) - 4 + polygon.getAddress());
			int x1 = polygon.readInt((i << 2) - 8 + polygon.getAddress());
			int x2 = polygon.readInt((nextIndex << 2) + polygon.getAddress());
			int y2 = polygon.readInt((nextIndex << 2) + 4 + polygon.getAddress());
			// the next point
			i -= 2;
			if (yMin > y1) {
				yMin = y1;
			}
			if (yMax < y1) {
				yMax = y1;
			}

			// the horizontal edges are not used
			if (y2 > y1) {
				// Orient the edge so y1 is the larger y. Rows are scanned downward, so an edge
				// becomes active at its y1.
				int t = y1;
				y1 = y2;
				y2 = t;
				t = x1;
				x1 = x2;
				x2 = t;
			}
			// Zero-height edges are skipped. The edge table has maxEdges slots, so at most
			// maxEdges non-horizontal edges fit.
			if (y1 - y2 != 0) {
				// collect the edges
				++nbEdges;
				int edge = Memory.getInstance().readInt(edgeTable + (nbEdges << 2));
				EdgeStepper.init(new EdgeRecord(edge), x1, y1, x2, y2);
				// The start y goes to the parallel array at the same index. It is the sort key
				// that decides activation order.
				Memory.getInstance().writeInt((nbEdges << 2) + edgeYs, y1);
			}
		}

		// sort them prior to filling them
		sortEdges(edgeYs, 0, nbEdges, edgeTable);

		// Slot 8 serves as the active edge list and slot 12 as the active x values, kept
		// index-aligned.
		int activeEdges = header.getInt(8);
		int activeXs = header.getInt(12);

		int nbActive = -1;
		// Rows run from yMax down to yMin; for example yMin 10 and yMax 12 gives rows 12, 11, 10.
		// Because the edges are sorted ascending by start y, the next edges to activate are always
		// at the end of the table.
		int y = yMax - yMin + 1;
		while (--y >= 0) {
			int yToProcess = yMin + y;
			// Walks backwards, so shifting the tail after a removal only moves entries already
			// handled this row.
			int k = nbActive + 1;
			while (--k >= 0) {
				// recompute x values of modified edges
				EdgeRecord e = new EdgeRecord(Memory.getInstance().readInt(activeEdges + (k << 2)));
				// The count is the number of rows left. It goes negative once the edge has passed
				// its last row.
				int count = e.decrementCount();
				EdgeStepper.step(e);
				if (count >= 0) {
					int x = e.getInt(EdgeRecord.X);
					Memory.getInstance().writeInt(activeXs + (k << 2), x);

					// On an edge's last row, if a pending edge starts on this same row, the count
					// drops below zero and the ending edge is removed now.
					if (count == 0) {
						int maxX = x + SMALL_OFFSET;
						int minX = x - SMALL_OFFSET;
						for (int i2 = nbEdges; i2 >= 0; i2--) {
							if (Memory.getInstance().readInt(edgeYs + (i2 << 2)) != yToProcess) {
								break;
							}
							int edge = new EdgeRecord(Memory.getInstance().readInt(edgeTable + (i2 << 2))).getInt(EdgeRecord.X);
							if (edge >= minX || edge <= maxX) {
								count--;
								break;
							}
						}
					}
				}
				// edge is now inactive
				if (count < 0) {
					if (k == nbActive) {
						Memory.getInstance().writeInt(activeEdges + (k << 2), 0);
					} else {
						// Byte length of the tail; for example nbActive 3 and k 1 give 2 entries,
						// 8 bytes.
						int length = nbActive - k << 2;
						Memory.getInstance().copy(activeEdges + (k + 1 << 2), activeEdges + (k << 2), length);
						Memory.getInstance().copy(activeXs + (k + 1 << 2), activeXs + (k << 2), length);
					}
					nbActive--;
				}
			}
			// activates the edges that are now active
			for (; nbEdges >= 0; nbEdges--) {
				if (Memory.getInstance().readInt(edgeYs + (nbEdges << 2)) != yToProcess) {
					break;
				}
				int edge = Memory.getInstance().readInt(edgeTable + (nbEdges << 2));
				EdgeRecord e = new EdgeRecord(edge);
				Memory.getInstance().writeInt(activeEdges + ((++nbActive) << 2), edge);
				Memory.getInstance().writeInt(activeXs + (nbActive << 2), e.getInt(EdgeRecord.X));
			}

			// sort the active list
			sortEdges(activeXs, 0, nbActive, activeEdges);
			k = nbActive;
			// fill lines between pairs of active edges
			for (; --k >= 0; k--) {
				EdgeRecord segment1 = new EdgeRecord(Memory.getInstance().readInt(activeEdges + (k << 2)));
				EdgeRecord segment2 = new EdgeRecord(Memory.getInstance().readInt(activeEdges + (1 + k << 2)));
				// use temp variable to reduce number of calls
				int p1 = segment1.getInt(EdgeRecord.MIN_X);
				int p2 = segment2.getInt(EdgeRecord.MIN_X);
				int minX = p1 > p2 ? p2 : p1;
				p1 = segment1.getInt(EdgeRecord.MAX_X);
				p2 = segment2.getInt(EdgeRecord.MAX_X);
				int maxX = p1 > p2 ? p1 : p2;
				displayDriver.drawHorizontalLine(layerIndex, minX, maxX, yToProcess, 0, clip, false);
			}
		}
	}

	/**
	 * Sort the edge list
	 */
	private static void sortEdges(int keyTable, int first, int last, int edgeTable) {
		int j = last + 1;
		while (--j > first) {
			for (int k = first - 1; ++k < j; ) {
				int a = keyTable + (k << 2);
				int b = keyTable + (1 + k << 2);
				if (Memory.getInstance().readInt(a) > Memory.getInstance().readInt(b)) {
					// swap keys
					int t = Memory.getInstance().readInt(a);
					Memory.getInstance().writeInt(a, Memory.getInstance().readInt(b));
					Memory.getInstance().writeInt(b, t);
					a = edgeTable + (k << 2);
					b = edgeTable + (1 + k << 2);
					// swap edges
					t = Memory.getInstance().readInt(a);
					Memory.getInstance().writeInt(a, Memory.getInstance().readInt(b));
					Memory.getInstance().writeInt(b, t);
				}
			}
		}
	}

	/**
	 * init the cached buffers to compute the polygon
	 */
	public static int initBuffers(DisplayDriver displayDriver) {
		// Allocated once; later changes to the edge limit are not picked up.
		if (cachedBufferEnd == 0) {
			// allocation of the different arrays that serves to compute the areas
			int maxEdges = Math.max(4, displayDriver.nativeDisplay.getMaxFillPolygonEdges());
			// Two sets of 40-byte records, four int arrays and a 20-byte header; maxEdges 4 gives
			// 320 + 64 + 20 = 404 bytes.
			byte[] buf = new byte[40 * maxEdges + 40 * maxEdges + 4 * maxEdges + 4 * maxEdges + 4 * maxEdges + 4 * maxEdges + 20];
			int offset = ByteAccess.wrap(buf).getAddress();
			// first set of edge records
			int edgeBuffer = offset;
			offset += 40 * maxEdges;
			// second set of edge records
			int spareBuffer = offset;
			offset += 40 * maxEdges;
			// addresses of the edge records
			int edgeTable = offset;
			offset += 4 * maxEdges;
			// list of edges that are active at the current line
			int activeEdges = offset;
			offset += 4 * maxEdges;
			// start y of each edge
			int edgeYs = offset;
			offset += 4 * maxEdges;
			// list of current line x values
			int activeXs = offset;
			offset += 4 * maxEdges;
			// The header of five ints (maxEdges and four array addresses) sits in the trailing
			// 20 bytes.
			HeapBlock header = new HeapBlock(offset);
			header.setInt(4, edgeTable);
			header.setInt(8, activeEdges);
			header.setInt(12, activeXs);
			header.setInt(16, edgeYs);
			header.setInt(0, maxEdges);
			// Clears both record sets, the start y array and the x array. The two address tables
			// are filled below instead.
			int address = edgeBuffer + 40 * maxEdges;
			int start = edgeBuffer;
			while (--address >= start) {
				Memory.getInstance().writeByte(address, (byte) 0);
			}
			start = spareBuffer;
			address = spareBuffer + 40 * maxEdges;
			while (--address >= start) {
				Memory.getInstance().writeByte(address, (byte) 0);
			}
			// clear the edge y values and the current line x values
			address = edgeYs + 4 * maxEdges;
			start = edgeYs;
			while (--address >= start) {
				Memory.getInstance().writeByte(address, (byte) 0);
			}
			address = activeXs + 4 * maxEdges;
			start = activeXs;
			while (--address >= start) {
				Memory.getInstance().writeByte(address, (byte) 0);
			}

			int rangeEnd = maxEdges;
			int edgeAddress = edgeBuffer;
			int spareAddress = spareBuffer;
			// Entry n of each address table points at record n of its 40-byte record set.
			while (--rangeEnd >= 0) {
				Memory.getInstance().writeInt(edgeTable, edgeAddress);
				Memory.getInstance().writeInt(activeEdges, spareAddress);
				// size of an edge record
				edgeAddress += 40;
				spareAddress += 40;
				edgeTable += 4;
				activeEdges += 4;
			}
			cachedBufferEnd = offset;
		}
		return cachedBufferEnd;
	}
}
