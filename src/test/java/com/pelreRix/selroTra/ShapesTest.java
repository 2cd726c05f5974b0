/*
 * Draws shapes and polygons through the NSystemDisplay natives for every driver, then checks exact
 * pixels on the 64x48 screen with Screen.set and Screen.count. start is called before each shape,
 * even within one test, to get a blank screen and the red colour again. Checks pick pixels on and
 * just beyond each shape's edges, and the circle and polygon tests compare against geometry
 * computed in the test itself.
 */
package com.pelreRix.selroTra;

import static com.pelreRix.selroTra.Screen.RED;
import static com.pelreRix.selroTra.Screen.count;
import static com.pelreRix.selroTra.Screen.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.FieldSource;

import com.fenreren.microbsp.microui.natives.NSystemDisplay;

import testhost.TestHost;

/** Shapes and polygons drawn from the natives, for every driver. */
class ShapesTest {

	/**
	 * Passed as the fill argument: 1 fills the shape, and 0 draws its outline.
	 */
	private static final int FILL = 1;

	private static void start(String driver) {
		// TestHost.start returns 0 when the driver started.
		assertEquals(0, TestHost.start(driver));
		NSystemDisplay.setAvailableColor(0, RED, 0, 0);
	}

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void rectanglesFillExactlyTheirPixels(String driver) {
		start(driver);
		NSystemDisplay.drawRect(0, 2, 2, 5, 4, FILL, true);
		assertEquals(RED, TestHost.pixel(0, 2, 2));
		assertEquals(20, count(0, 2, 2, 5, 4));
		// A whole-screen count of 20, the same as the rectangle's, means the fill drew nothing
		// outside it.
		assertEquals(20, count());
		// The outline runs through x + width and y + height.
		NSystemDisplay.drawRect(0, 10, 10, 5, 4, 0, true);
		// The outline runs over x 10 to 15 and y 10 to 14, so its 6x5 border has 2*6 + 2*5 - 4 =
		// 18 pixels.
		assertEquals(18, count(0, 10, 10, 6, 5));
		assertFalse(set(12, 12));
	}

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void linesAndPixels(String driver) {
		start(driver);
		NSystemDisplay.drawHLine(0, 2, 20, 3, 0, true);
		NSystemDisplay.drawVLine(0, 30, 5, 20, 0, true);
		NSystemDisplay.drawLine(0, 40, 30, 50, 35, 0, true);
		NSystemDisplay.drawPixel(0, 60, 40, true);
		// Row 3 holds 19 pixels, so the horizontal line includes both ends, x 2 and x 20.
		assertEquals(19, count(0, 0, 3, 64, 1));
		assertEquals(16, count(0, 30, 0, 1, 48));
		assertTrue(set(40, 30) && set(50, 35) && set(60, 40));
		// The total is 19 + 16 from the horizontal and vertical lines, plus 11 for the x-dominant
		// line with one pixel per column from 40 to 50, plus the single pixel.
		assertEquals(19 + 16 + 11 + 1, count());
	}

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void arcCircleEllipseAndRoundRectDrawTheirOwnShapes(String driver) throws Exception {
		start(driver);
		// A quarter from 0 to 90 degrees in the box (2, 2, 20, 20), centre (12, 12).
		NSystemDisplay.drawArc(0, 2, 2, 20, 20, 0, 90, FILL, true);
		assertTrue(set(17, 7) && set(21, 12) && set(12, 3));
		assertFalse(set(7, 7) || set(7, 17) || set(17, 17));
		start(driver);
		NSystemDisplay.drawArc(0, 2, 2, 20, 20, 0, 90, 0, true);
		// The outline reaches the box edges at y = 2 and x = 22, while the fill stops one short at
		// (12, 3) and (21, 12).
		assertTrue(set(12, 2) && set(22, 12));
		assertFalse(set(17, 7) || set(2, 12) || set(12, 22));
		// The outline's rows are flushed with it.
		assertEquals(0, Screen.unflushed(0, 0, 24, 24));
		start(driver);
		// Circle of diameter 15 at (30, 2): centre (37, 9), radius 7.
		NSystemDisplay.drawCircle(0, 30, 2, 15, FILL, true);
		assertTrue(set(37, 9) && set(30, 9) && set(44, 9) && set(37, 2) && set(37, 16));
		// Pixels near the corners of the 15x15 box stay blank, so the fill is round rather than
		// square.
		assertFalse(set(31, 3) || set(43, 15));
		NSystemDisplay.drawCircle(0, 2, 2, 15, 0, true);
		assertTrue(set(2, 9) && set(16, 9) && set(9, 2) && set(9, 16));
		// An outline leaves its centre blank.
		assertFalse(set(9, 9));
		start(driver);
		// Every pixel of an outline of radius 20 lies within half a pixel of the circle.
		NSystemDisplay.drawCircle(0, 2, 2, 41, 0, true);
		// The count must be more than 100, so the per-pixel check below cannot pass on an empty
		// screen.
		assertTrue(count() > 100);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				assertTrue(!set(x, y) || Math.abs(Math.hypot(x - 22, y - 22) - 20) < 0.5, x + "," + y);
			}
		}
		start(driver);
		// Ellipse in (30, 2, 20, 10): centre (40, 7), radii 10 and 5.
		NSystemDisplay.drawEllipse(0, 30, 2, 20, 10, FILL, true);
		assertTrue(set(40, 7) && set(30, 7) && set(50, 7) && set(40, 2) && set(40, 12));
		// y 13 lies past the bottom edge at 2 + 10, and the corner pixels of the box stay blank.
		assertFalse(set(40, 13) || set(31, 3) || set(49, 11));
		NSystemDisplay.drawEllipse(0, 2, 2, 20, 10, 0, true);
		assertTrue(set(2, 7) && set(22, 7) && set(12, 2) && set(12, 12));
		assertFalse(set(12, 7));
		start(driver);
		// Round rectangle (30, 20, 20, 14) with corners of 8.
		NSystemDisplay.drawRoundRect(0, 30, 20, 20, 14, 8, 8, FILL, true);
		// The fill covers x 30 to 49 and y 20 to 33, which is width by height, and its box corners
		// are rounded away.
		assertTrue(set(40, 20) && set(30, 27) && set(49, 27) && set(40, 33) && set(40, 27));
		assertFalse(set(30, 20) || set(49, 20) || set(30, 33) || set(40, 34));
		NSystemDisplay.drawRoundRect(0, 2, 20, 20, 14, 8, 8, 0, true);
		// The outline reaches x + width and y + height, (22, 27) and (12, 34), one more than the
		// fill, like the rectangle outline.
		assertTrue(set(12, 20) && set(2, 27) && set(22, 27) && set(12, 34));
		assertFalse(set(2, 20) || set(22, 34) || set(12, 27));
	}

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void polygonsCoverTheirInside(String driver) {
		start(driver);
		// The length argument counts ints, so 6 means three points. true means the polygon was
		// drawn.
		assertTrue(NSystemDisplay.drawPolygon(0, new int[] { 2, 2, 20, 2, 11, 16 }, 6, FILL, true));
		assertTrue(set(11, 8) && set(2, 2) && set(20, 2) && set(11, 16));
		assertFalse(set(3, 10) || set(19, 10) || set(11, 17));
		int[] pentagon = { 30, 2, 50, 2, 50, 12, 40, 20, 30, 12 };
		assertTrue(NSystemDisplay.drawPolygon(0, pentagon, 10, FILL, true));
		// Pixels inside the polygon inset by one pixel must be drawn, and pixels outside the
		// polygon grown by one pixel must be blank. The band between them is not checked.
		java.awt.Polygon inside = new java.awt.Polygon(new int[] { 31, 49, 49, 40, 31 }, new int[] { 3, 3, 11, 18, 11 }, 5);
		java.awt.Polygon outside = new java.awt.Polygon(new int[] { 29, 51, 51, 40, 29 }, new int[] { 1, 1, 13, 22, 13 }, 5);
		for (int y = 0; y < 24; y++) {
			for (int x = 28; x < 53; x++) {
				if (inside.contains(x, y)) {
					assertTrue(set(x, y), x + "," + y);
				} else if (!outside.contains(x, y)) {
					assertFalse(set(x, y), x + "," + y);
				}
			}
		}
		// Shallow edges cover a run of columns on each row.
		NSystemDisplay.drawPolygon(0, new int[] { 22, 28, 60, 32, 22, 36 }, 6, FILL, true);
		// The long edges climb 4 rows over 38 columns, so each row is filled as a run, and the tip
		// at (60, 32) is included.
		assertTrue(set(60, 32) && set(58, 32) && set(22, 28) && set(22, 36) && set(40, 31) && set(34, 35) && set(44, 34));
		assertFalse(set(45, 29) || set(45, 35) || set(61, 32));
		NSystemDisplay.drawPolygon(0, new int[] { 2, 25, 20, 25, 11, 40 }, 6, 0, true);
		// (11, 25) lies on the top edge of the outline, while the interior (11, 30) stays blank.
		assertTrue(set(2, 25) && set(20, 25) && set(11, 40) && set(11, 25));
		assertFalse(set(11, 30));
	}

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void polygonPastTheEdgeLimitIsRefused(String driver) {
		start(driver);
		// This array holds one vertex more than getFillPolygonMaxEdges allows.
		int[] points = new int[2 * (NSystemDisplay.getFillPolygonMaxEdges() + 1)];
		for (int i = 0; i < points.length; i += 2) {
			points[i] = i;
			// x advances by 2 per vertex while y alternates between 5 and 20, so the vertices form
			// a zigzag.
			points[i + 1] = i % 4 == 0 ? 5 : 20;
		}
		// A polygon over the limit returns false and draws nothing, not even part of the shape.
		assertFalse(NSystemDisplay.drawPolygon(0, points, points.length, FILL, true));
		assertEquals(0, count());
	}
}
