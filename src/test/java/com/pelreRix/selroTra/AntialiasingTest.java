/*
 * Checks the antialiased drawer, which is switched on by a system property set before any display
 * starts. Lines and circles drawn on the host screen must get edge pixels with partial alpha, or
 * edges blended with a background colour set for the layer. On a second display reached through a
 * LayeredDrawer, edges blend with that layer's own pixels, and the host screen stays untouched.
 */
package com.pelreRix.selroTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenreren.microbsp.microui.natives.NSystemDisplay;

import ej.duik.Display;
import testhost.TestHost;

/**
 * The antialiased drawer, picked by its setting (read once per JVM, so this class sets it first).
 */
class AntialiasingTest {

	private static final int WHITE = 0xFFFFFFFF;

	@BeforeAll
	static void antialiasing() {
		System.setProperty("com.fenreren.microbsp.microui.drawer.antialiasing", "true");
	}

	@Test
	void linesAndCirclesGetShadedEdges() throws Exception {
		TestHost.start("opaque");
		NSystemDisplay.setAvailableColor(0, WHITE, 0, 0);
		NSystemDisplay.drawLine(0, 2, 2, 30, 12, 0, true);
		NSystemDisplay.drawCircle(0, 34, 2, 20, 0, true);
		// Alpha is the top byte; the line's start at 2,2 is fully white.
		assertEquals(WHITE, TestHost.pixel(0, 2, 2));
		// Each column of the line has ink, partly shaded; the circle's top and sides are full.
		int shaded = 0;
		for (int x = 2; x <= 30; x++) {
			int ink = 0;
			for (int y = 0; y < 16; y++) {
				int alpha = TestHost.pixel(0, x, y) >>> 24;
				ink += alpha;
				shaded += alpha > 0 && alpha < 0xFF ? 1 : 0;
			}
			assertTrue(ink > 0, "column " + x);
		}
		assertTrue(shaded > 20);
		// The circle's box is 20 wide from 34,2, so its top is at 44,2 and its left side at 34,12;
		// 40,3 lies on the curved edge between them.
		assertEquals(WHITE, TestHost.pixel(0, 44, 2));
		assertEquals(WHITE, TestHost.pixel(0, 34, 12));
		int edge = TestHost.pixel(0, 40, 3) >>> 24;
		assertTrue(edge > 0 && edge < 0xFF);
		assertEquals(0, Screen.unflushed(0, 0, 64, 24));
	}

	@Test
	void setBackgroundColorGivesTheColourEdgesAreBlendedWith() {
		TestHost.start("opaque");
		NSystemDisplay.setAvailableColor(0, WHITE, 0, 0);
		NSystemDisplay.setBackgroundColor(0, 0xFF0000FF, true);
		NSystemDisplay.drawLine(0, 2, 2, 30, 12, 0, true);
		// An opaque mix of white over blue.
		int edge = TestHost.pixel(0, 3, 2);
		// Alpha and blue come out full, and red falls strictly between 0 and 255.
		assertEquals(0xFF0000FF, edge & 0xFF0000FF);
		assertTrue((edge >> 16 & 0xFF) > 0 && (edge >> 16 & 0xFF) < 0xFF);
	}

	@Test
	void edgesOnALayerAreBlendedWithThatLayersPixels() {
		// First with no display started by the natives, then with one, which stays blank.
		Screen.noDisplaySystem();
		for (int run = 0; run < 2; run++) {
			Display second = new Display(20, 10);
			LayeredDrawer drawer = Screen.layeredDrawer(second);
			// The id of the screen of layer 1, the layer the second display is on.
			int screen = 1 << LayeredDrawer.LAYER_SHIFT;
			drawer.setAvailableColor(screen, 0xFF0000FF, 0, 0);
			drawer.drawRect(screen, 0, 0, 20, 10, 1, true);
			drawer.setAvailableColor(screen, WHITE, 0, 0);
			drawer.drawLine(screen, 1, 0, 7, 3, 0, false);
			// The line ends white; beside it, an opaque mix of white over the blue of this layer.
			assertEquals(WHITE, second.readPixel(0, 7, 3));
			int edge = second.readPixel(0, 2, 0);
			assertEquals(0xFF0000FF, edge & 0xFF0000FF);
			assertTrue((edge >> 16 & 0xFF) > 0 && (edge >> 16 & 0xFF) < 0xFF);
			assertEquals(0, Screen.count());
			// Starts a display for the second run. Screen.count() of 0 above shows that the
			// layered drawing left the host screen alone.
			TestHost.start("opaque");
		}
	}
}
