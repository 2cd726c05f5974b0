package com.pelreRix.selroTra.bosStackG;

import selroTra.selroTra.ByteSource;

import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.PixelConstants;

/**
 * The same scanline fill using pooled Edge objects in static arrays; concurrent fills share these
 * arrays.
 */
public class CachedPolygonFiller implements PixelConstants {
	public byte fillMode;
	private static final boolean DEBUG_CHECKS = false;
	public static final int LARGE_OFFSET = 100000;
	private static final int SMALL_OFFSET = 50000;
	private static Edge[] edgePool;
	private static int[] edgeYs;
	private static Edge[] activeEdges;
	private static int[] activeXs;

	/**
	 * Fill the given polygon. The outline is closed from the last point back to the first
	 */
	public static void fillPolygon(DisplayDriver displayDriver, int layerIndex, ByteSource polygon, int numpoints, boolean
			clip) {
		initBuffers(displayDriver);
		numpoints >>= 1;
		if (numpoints == 0) {
			return;
		}

		// edge coord
		Edge[] edges = edgePool;
		// edgeY
		int[] edgeYs = CachedPolygonFiller.edgeYs;
		// active edge list
		Edge[] activeEdges = CachedPolygonFiller.activeEdges;
		// x values of the active edges
		int[] activeXs = CachedPolygonFiller.activeXs;
		int nbActive = -1;
		int nbEdges = nbActive;
		int yMax;
		int yMin = yMax = polygon.readInt(4 + polygon.getAddress());

		// Same last-to-first traversal as PolygonFiller, closing the outline from the last point
		// to the first.
		for (int i = numpoints << 1, j = numpoints; --j >= 0; ) {
			// compute the vertical minmax
			int nextIndex = i == numpoints << 1 ? 0 : i;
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
				int t = y1;
				y1 = y2;
				y2 = t;
				t = x1;
				x1 = x2;
				x2 = t;
			}
			if (y1 - y2 != 0) {
				// collect the edges
				++nbEdges;
				// Reuses a pooled Edge; more non-horizontal edges than the pool holds overrun it.
				edges[nbEdges].init(x1, y1, x2, y2);
				edgeYs[nbEdges] = y1;
			}
		}

		// sort them prior to filling them
		sortEdges(edgeYs, 0, nbEdges, edges);
		int y = yMax - yMin + 1;
		while (--y >= 0) {
			int yToProcess = yMin + y;
			int k = nbActive + 1;
			while (--k >= 0) {
				// recompute x values of modified edges
				Edge listEdge = activeEdges[k];
				int count = --listEdge.count;
				listEdge.step();
				if (count >= 0) {
					int x = listEdge.x;
					activeXs[k] = x;
					if (count == 0) {
						int maxX = x + SMALL_OFFSET;
						int minX = x - SMALL_OFFSET;
						for (int i2 = nbEdges; i2 >= 0; i2--) {
							if (edgeYs[i2] != yToProcess) {
								break;
							}
							Edge edge = edges[i2];
							if (edge.x >= minX || edge.x <= maxX) {
								count--;
								break;
							}
						}
					}
				}
				// edge is now inactive
				if (count < 0) {
					if (k == nbActive) {
						// The last slot is cleared. Activation later writes pool edges back into
						// slots.
						activeEdges[k] = null;
					} else {
						// The length is in elements here, not bytes.
						int length = nbActive - k;
						System.arraycopy(activeEdges, k + 1, activeEdges, k, length);
						System.arraycopy(activeXs, k + 1, activeXs, k, length);
					}
					nbActive--;
				}
			}
			// activates the edges that are now active
			for (; nbEdges >= 0; nbEdges--) {
				if (edgeYs[nbEdges] != yToProcess) {
					break;
				}
				Edge edge = edges[nbEdges];
				activeEdges[++nbActive] = edge;
				activeXs[nbActive] = edge.x;
			}

			// sort the active list
			sortEdges(activeXs, 0, nbActive, activeEdges);
			k = nbActive;
			// fill lines between pairs of active edges
			for (; --k >= 0; k--) {
				Edge segment1 = activeEdges[k];
				Edge segment2 = activeEdges[1 + k];
				int p1 = segment1.minX;
				int p2 = segment2.minX;
				int minX = p1 > p2 ? p2 : p1;
				p1 = segment1.maxX;
				p2 = segment2.maxX;
				int maxX = p1 > p2 ? p1 : p2;
				displayDriver.drawHorizontalLine(layerIndex, minX, maxX, yToProcess, 0, clip, false);
			}
		}
	}

	/**
	 * Sort the edge list
	 */
	private static void sortEdges(int[] keys, int first, int last, Edge[] edges) {
		// Ascending bubble sort on keys, swapping edges in lockstep; an empty range does
		// nothing.
		int j = last + 1;
		while (--j > first) {
			for (int k = first - 1; ++k < j; ) {
				if (keys[k] > keys[k + 1]) {
					// swap keys
					int t = keys[k];
					keys[k] = keys[k + 1];
					keys[k + 1] = t;
					// swap edges
					Edge edge = edges[k];
					edges[k] = edges[k + 1];
					edges[k + 1] = edge;
				}
			}
		}
	}

	/**
	 * init the cached buffers to compute the polygon
	 */
	private static void initBuffers(DisplayDriver displayDriver) {
		// Allocated once, sized by the first display's edge limit with a minimum of 4.
		if (edgePool == null) {
			// allocation of the different arrays that serves to compute the areas
			int maxEdges = Math.max(4, displayDriver.nativeDisplay.getMaxFillPolygonEdges());
			Edge[] edges = edgePool = new Edge[maxEdges];
			edgeYs = new int[maxEdges];
			Edge[] activeEdges = CachedPolygonFiller.activeEdges = new Edge[maxEdges];
			activeXs = new int[maxEdges];
			// Fills both arrays with Edge objects; active slots are replaced by pool edges when
			// edges activate.
			while (--maxEdges >= 0) {
				edges[maxEdges] = new Edge();
				activeEdges[maxEdges] = new Edge();
			}
		}
	}
}
