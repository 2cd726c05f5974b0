package com.pelreRix.selroTra;

import testhost.TestHost;

/** Reads the stand-in host's framebuffers for the display tests. */
final class Screen {

	static final String[] DRIVERS = { "plain", "opaque", "mask", "alpha" };

	static final int RED = 0xFFFF0000;

	private Screen() {
	}

	/** @return whether the screen pixel is drawn (not 0). */
	static boolean set(int x, int y) {
		return TestHost.pixel(0, x, y) != 0;
	}

	/** @return how many pixels of the rectangle are drawn in offscreen id. */
	static int count(int id, int x, int y, int w, int h) {
		int n = 0;
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				n += TestHost.pixel(id, i, j) != 0 ? 1 : 0;
			}
		}
		return n;
	}

	/** @return the whole screen's count of drawn pixels. */
	static int count() {
		return count(0, 0, 0, 64, 48);
	}
}
