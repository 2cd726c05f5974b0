/*
 * Checks how pixels are copied, transformed, blended and compared through the NSystemDisplay
 * natives, mostly once per driver named in Screen.DRIVERS. Every test first calls TestHost.start,
 * and only then makes offscreens and calls other natives. sourceOffscreen opens an offscreen and
 * fills it with drawARGB, and its id then serves as a source or destination. Results are read back
 * through TestHost.pixel, getARGB and the Screen counters. Sources often hold the values 1 to 6 in
 * their low nibble, so digits can show which source pixel landed where.
 */
package com.pelreRix.selroTra;

import static com.pelreRix.selroTra.Screen.RED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.FieldSource;

import com.fenreren.image.HostResources;
import com.fenreren.microbsp.microui.natives.NSystemDisplay;

import testhost.TestHost;

/** Copies and transforms, pixel arrays, collisions. */
class PixelTransferTest {

	/**
	 * Opaque ARGB colours, with alpha byte 0xFF.
	 */
	private static final int GREEN = 0xFF00FF00;

	private static final int BLUE = 0xFF0000FF;

	/** Source 3x2 pixels 1..6, then the eight transforms as rows of the result. */
	private static final String[] TRANSFORMED = { "123/456", "41/52/63", "654/321", "36/25/14", "321/654",
			"63/52/41", "456/123", "14/25/36" };

	/** @return the low hex digits of the screen from (x, y), rows joined by '/'. */
	private static String digits(int x, int y, int w, int h) {
		// Each pixel adds only its low nibble, so a source of 0xFF000001..0xFF000006 reads as
		// "123/456" and a blank pixel reads as '0'.
		StringBuilder s = new StringBuilder();
		for (int j = y; j < y + h; j++) {
			// The separator goes only before rows after the first, so a 3x2 read has exactly one
			// '/'.
			s.append(j > y ? "/" : "");
			for (int i = x; i < x + w; i++) {
				s.append(Integer.toHexString(TestHost.pixel(0, i, j) & 0xF));
			}
		}
		return s.toString();
	}

	private static int sourceOffscreen(int w, int h, boolean alpha, int[] pixels) {
		// The offscreen is w by h, and drawARGB fills it at (0, 0) with a scan length of w, so
		// pixels holds h rows of w values each.
		int off = NSystemDisplay.openOffScreen(0, w, h, alpha);
		NSystemDisplay.drawARGB(off, pixels, 0, w, 0, 0, w, h, false);
		return off;
	}

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void copyAreaMovesPixels(String driver) {
		TestHost.start(driver);
		NSystemDisplay.setAvailableColor(0, RED, 0, 0);
		NSystemDisplay.drawRect(0, 2, 2, 3, 3, 1, true);
		// Source layer, area, then the destination layer and point.
		NSystemDisplay.copyAreaNative(0, 2, 2, 3, 3, 0, 20, 20, true);
		assertEquals(9, Screen.count(0, 20, 20, 3, 3));
		// The 18 drawn pixels are the 9 of the source plus the 9 copied, so the source square
		// stays in place.
		assertEquals(18, Screen.count());
	}

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void drawRegionAppliesEachTransform(String driver) throws Exception {
		TestHost.start(driver);
		// Pixels 1 to 6 are opaque, so each shows in digits and in the counts.
		int off = sourceOffscreen(3, 2, false, new int[] { 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004,
				0xFF000005, 0xFF000006 });
		// Transform t is drawn at x = 4t. No result is wider than 3, so each 4-column slot holds
		// one result without overlap.
		for (int t = 0; t < 8; t++) {
			NSystemDisplay.drawRegion(off, 0, 0, 3, 2, t, 0, 4 * t, 0, false, true);
			// The plain driver copies without transforming.
			String expected = driver.equals("plain") ? TRANSFORMED[0] : TRANSFORMED[t];
			String[] rows = expected.split("/");
			// The expected rows give the drawn size. For t = 1, "41/52/63" gives a width of 2 and
			// 3 rows.
			int w = rows[0].length();
			assertEquals(expected, digits(4 * t, 0, w, rows.length), "t" + t);
			// All six source pixels are non-zero, so a count of 6 in the 4x3 slot means nothing
			// spilled or went missing.
			assertEquals(6, Screen.count(0, 4 * t, 0, 4, 3), "t" + t);
			assertEquals(0, Screen.unflushed(4 * t, 0, 4, 3), "t" + t);
			// Clipped: a clip that cuts the first row and column, then one that cuts the last.
			NSystemDisplay.setClipRect(0, 41, 11, w, rows.length);
			NSystemDisplay.drawRegion(off, 0, 0, 3, 2, t, 0, 40, 10, false, true);
			// This clip starts one before the draw point (50, 10) and keeps the same size, so the
			// last column and row fall outside it.
			NSystemDisplay.setClipRect(0, 49, 9, w, rows.length);
			NSystemDisplay.drawRegion(off, 0, 0, 3, 2, t, 0, 50, 10, false, true);
			// Each clipped draw loses one row, so only rows.length - 1 rows are compared.
			for (int j = 0; j < rows.length - 1; j++) {
				assertEquals(rows[j + 1].substring(1), digits(41, 11 + j, w - 1, 1), "t" + t);
				assertEquals(rows[j].substring(0, w - 1), digits(50, 10 + j, w - 1, 1), "t" + t);
			}
			// The full 64x48 clip is restored and the screen flushed, so the next transform's
			// checks start unclipped.
			NSystemDisplay.setClipRect(0, 0, 0, 64, 48);
			NSystemDisplay.flushScreen(0);
		}
	}

	@ParameterizedTest
	@CsvSource({ "plain, 0, ff00ff00 8000ff00 ff00", "opaque, 256, ff00ff00 ff7f8000 ffff0000",
			"mask, 2, ff00ff00 ffff0000 ffff0000", "alpha, 256, ff00ff00 ff7f8000 ffff0000" })
	void drawRegionTakesTheDriversAlpha(String driver, int levels, String expected) {
		TestHost.start(driver);
		// The plain driver reports 0 levels, mask 2, and opaque and alpha 256 each.
		assertEquals(levels, NSystemDisplay.getNumberOfAlphaLevels(0));
		int off = sourceOffscreen(3, 1, true, new int[] { GREEN, 0x8000FF00, 0x0000FF00 });
		int[] read = new int[3];
		NSystemDisplay.getARGB(off, read, 0, 3, 0, 0, 3, 1);
		// What drawARGB wrote reads back, but for the half alpha that a mask cannot keep.
		assertEquals(levels == 2 ? 0xFF00 : 0x8000FF00, read[1]);
		NSystemDisplay.setAvailableColor(0, RED, 0, 0);
		// The screen is filled red first, so any blending shows in the result. For example, 0x80
		// green over red gives red 0xFF*(255-128)/255 = 0x7F and green 0x80, which is ff7f8000.
		NSystemDisplay.drawRect(0, 0, 0, 64, 48, 1, false);
		NSystemDisplay.drawRegion(off, 0, 0, 3, 1, 0, 0, 10, 10, false, true);
		// The plain driver writes the source pixel as it is, with alpha, so the fully transparent
		// green reads back as ff00.
		String got = Integer.toHexString(TestHost.pixel(0, 10, 10)) + " " + Integer.toHexString(TestHost.pixel(0, 11, 10))
				+ " " + Integer.toHexString(TestHost.pixel(0, 12, 10));
		assertEquals(expected, got);
	}

	@Test
	void drawRegionLaysATranslucentPixelOverATranslucentOneOnce() {
		TestHost.start("alpha");
		int source = sourceOffscreen(2, 2, true, new int[] { 0x8000FF00, 0x8000FF00, 0x8000FF00, 0x8000FF00 });
		int destination = sourceOffscreen(2, 2, true, new int[] { 0x80FF0000, 0x80FF0000, 0x80FF0000, 0x80FF0000 });
		NSystemDisplay.drawRegion(source, 0, 0, 2, 2, 0, destination, 0, 0, false, true);
		int[] read = new int[1];
		NSystemDisplay.getARGB(destination, read, 0, 1, 0, 0, 1, 1);
		// Half green over half red blends once. Alpha is 0.502 + 0.502*0.498 ≈ 0.752, giving 0xC0.
		// Green is 0.502/0.752*255 = 0xAA, and red is 0.25/0.752*255 = 0x55.
		assertEquals(0xC055AA00, read[0]);
	}

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void deformedImageScalesIntoItsQuadrilateral(String driver) {
		TestHost.start(driver);
		// Pixels 1 to 4 let digits show how the 2x2 source maps into the quadrilateral.
		int off = sourceOffscreen(2, 2, false, new int[] { 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004 });
		NSystemDisplay.drawDeformedImage(off, 0, new int[] { 10, 10, 14, 10, 14, 14, 10, 14 }, true);
		// Corners 4 apart cover 5 columns and rows, and each source pixel fills a block of about
		// 2.5 pixels.
		assertEquals("11122/11122/11122/33344/33344", digits(10, 10, 5, 5));
		// Exactly 25 drawn pixels in the 7x7 box around it means nothing falls outside the 5x5
		// square.
		assertEquals(25, Screen.count(0, 9, 9, 7, 7));
		NSystemDisplay.drawDeformedImage(off, 0, new int[] { 30, 10, 31, 10, 31, 11, 30, 11 }, true);
		// Corners 1 apart cover 2x2, so the source is drawn unscaled.
		assertEquals("12/34", digits(30, 10, 2, 2));
		// Corners 2 apart cover 3 columns and rows, so the 2x2 source is scaled.
		NSystemDisplay.drawDeformedImage(off, 0, new int[] { 40, 10, 42, 10, 42, 12, 40, 12 }, true);
		assertEquals(9, Screen.count(0, 39, 9, 5, 5));
	}

	@Test
	void deformedRawImageTakesTheAlphaOfItsMap() {
		TestHost.start("alpha");
		// A listed 2x2 raw image of opaque green pixels (format 0, little-endian header) whose
		// alpha map, after the pixels, says 0x80.
		ByteBuffer raw = ByteBuffer.allocate(16 + 16 + 4).order(ByteOrder.LITTLE_ENDIAN);
		// The 16-byte header comes before 16 bytes of pixels and the 4 bytes of the alpha map,
		// which makes 36 bytes in all.
		raw.putShort((short) 2).putShort((short) 2).put((byte) 0).put((byte) 3).putShort((short) 0).putInt(16).putInt(4);
		for (int i = 0; i < 4; i++) {
			raw.putInt(GREEN);
		}
		raw.putInt(0x80808080);
		// The bytes are served under this name, and the property lists it, so loadImageStream
		// accepts "/half.bin".
		HostResources.put("half.bin", raw.array());
		System.setProperty("frontpanel.images.static.list", "half.bin");
		byte[] name = "/half.bin".getBytes(StandardCharsets.US_ASCII);
		int image = NSystemDisplay.loadImageStream(0, name, 0, name.length, NSystemDisplay.IMAGE_INTERNAL, false);
		NSystemDisplay.drawDeformedImage(image, 0, new int[] { 10, 10, 16, 11, 15, 17, 9, 16 }, true);
		// (12, 13) lies inside the quadrilateral. The pixel takes the map's 0x80 alpha, not the
		// 0xFF of the green pixels.
		assertEquals(0x8000FF00, TestHost.pixel(0, 12, 13));
	}

	/** @return a 4x4 offscreen with alpha, cleared to transparent. */
	private static int clearedWithAlpha() {
		// The int array starts all zero, so every pixel is transparent black.
		return sourceOffscreen(4, 4, true, new int[16]);
	}

	/** Asserts what offscreen dst reads at (x, y), and what it shows there drawn onto a black screen. */
	private static void assertHolds(int expected, int dst, int x, int y) {
		int[] read = new int[1];
		NSystemDisplay.getARGB(dst, read, 0, 1, x, y, 1, 1);
		// Both values are compared as hex strings, so a failure prints readable ARGB.
		assertEquals(Integer.toHexString(expected), Integer.toHexString(read[0]), x + "," + y);
		NSystemDisplay.setAvailableColor(0, 0xFF000000, 0, 0);
		// The whole screen is painted black before dst is drawn at the origin, so what dst shows
		// there does not depend on earlier draws.
		NSystemDisplay.drawRect(0, 0, 0, 64, 48, 1, false);
		NSystemDisplay.drawRegion(dst, 0, 0, 4, 4, 0, 0, 0, 0, false, true);
		// An opaque pixel shows its colour and a transparent one the black; a translucent one mixes.
		if (expected >>> 24 == 0xFF || expected >>> 24 == 0) {
			assertEquals(Integer.toHexString(expected >>> 24 == 0 ? 0xFF000000 : expected),
					Integer.toHexString(TestHost.pixel(0, x, y)), "shown " + x + "," + y);
		}
	}

	/** @return a 2x2 source, blue but for (0, 0): half green with alpha, green without. */
	private static int greenAndBlue(boolean alpha) {
		// Only (0, 0) differs between the two versions, so (1, 1) or the rotated pixel shows how
		// the driver treats alpha.
		return sourceOffscreen(2, 2, alpha, new int[] { alpha ? 0x8000FF00 : GREEN, BLUE, BLUE, BLUE });
	}

	@ParameterizedTest
	@CsvSource({ "alpha, 8000ff00", "mask, 0" })
	void deformedImageIntoAnOffscreenWithAlphaKeepsItsAlpha(String driver, String drawnGreen) {
		TestHost.start(driver);
		// parseUnsignedInt is used because 8000ff00 is above Integer.MAX_VALUE, and parseInt would
		// throw on it.
		int drawn = Integer.parseUnsignedInt(drawnGreen, 16);
		int src = greenAndBlue(true);
		int opq = greenAndBlue(false);
		// Scaled from 2x2 to 4x4, then turned: (1, 0) takes the source's (0, 0) and (3, 1) its (1, 0) either way.
		for (int[] quad : new int[][] { { 0, 0, 3, 0, 3, 3, 0, 3 }, { 1, 0, 3, 1, 2, 3, 0, 2 } }) {
			for (int image : new int[] { src, opq }) {
				// Each draw gets a fresh cleared destination, so no earlier result can satisfy the
				// checks.
				int dst = clearedWithAlpha();
				NSystemDisplay.drawDeformedImage(image, dst, quad, true);
				// The opaque source always lands as GREEN. The half-alpha one lands as 0x8000FF00
				// under the alpha driver and stays 0 under mask.
				assertHolds(image == src ? drawn : GREEN, dst, 1, 0);
				assertHolds(BLUE, dst, 3, 1);
			}
		}
	}

	@ParameterizedTest
	@CsvSource({ "alpha, 8000ff00, 8000ff00", "mask, ff00, 0" })
	void copiesIntoAnOffscreenWithAlphaKeepTheirAlpha(String driver, String heldGreen, String drawnGreen) {
		TestHost.start(driver);
		int src = greenAndBlue(true);
		int opq = greenAndBlue(false);
		// A drawn region leaves a pixel the mask hides as it was; a copied area takes what the source holds.
		for (int image : new int[] { opq, src }) {
			for (boolean copy : new boolean[] { false, true }) {
				int dst = clearedWithAlpha();
				if (copy) {
					// The 2x2 source lands at (1, 1), so source (0, 0) is at (1, 1), (1, 0) at (2,
					// 1) and (0, 1) at (1, 2).
					NSystemDisplay.copyAreaNative(image, 0, 0, 2, 2, dst, 1, 1, true);
				} else {
					NSystemDisplay.drawRegion(image, 0, 0, 2, 2, 0, dst, 1, 1, false, true);
				}
				// Under mask, a copy holds 0xFF00, the same value getARGB returned for the half
				// green. A drawn region leaves the cleared 0 in place.
				assertHolds(image == opq ? GREEN : Integer.parseUnsignedInt(copy ? heldGreen : drawnGreen, 16), dst, 1, 1);
				assertHolds(BLUE, dst, 2, 1);
				assertHolds(BLUE, dst, 1, 2);
			}
		}
	}

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void getARGBReturnsWhatDrawARGBWrote(String driver) {
		TestHost.start(driver);
		int[] written = new int[12];
		for (int i = 0; i < written.length; i++) {
			// Entry i is 0xFF000000 plus i*0x111111, and the highest is 0xFFBBBBBB, so all 12
			// values differ and none is 0.
			written[i] = 0xFF000000 | i * 0x111111;
		}
		// offset, scan length, x, y, width, height
		NSystemDisplay.drawARGB(0, written, 0, 4, 5, 5, 4, 3, true);
		int[] read = new int[12];
		NSystemDisplay.getARGB(0, read, 0, 4, 5, 5, 4, 3);
		assertArrayEquals(written, read);
		// (6, 5) is entry 1. The alpha byte is masked off and 0x111111 is compared.
		assertEquals(0x111111, NSystemDisplay.readPixel(0, 6, 5) & 0xFFFFFF);
		// With clipping on, pixels outside the clip are left out.
		NSystemDisplay.setClipRect(0, 0, 0, 22, 7);
		NSystemDisplay.drawARGB(0, written, 0, 4, 20, 5, 4, 3, true);
		assertEquals(0, TestHost.pixel(0, 20, 7));
		// The 4x3 block at (20, 5) keeps only columns 20 and 21 and rows 5 and 6, which is 2 x 2 =
		// 4 pixels. Entry 0 is non-zero, so all four count.
		assertEquals(4, Screen.count(0, 20, 5, 4, 3));
	}

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void collidesWithOnOverlapOnly(String driver) {
		TestHost.start(driver);
		// An opaque green 2x2 offscreen serves as the second region in every call.
		int o = sourceOffscreen(2, 2, false, new int[] { GREEN, GREEN, GREEN, GREEN });
		// Box test (mode 0): the 10x10 box at (0, 0) against the 2x2 region placed at (8, 8) or (20, 20).
		assertTrue(NSystemDisplay.collidesWith(0, 0, 0, 10, 10, o, 8, 8, 0, 0, 2, 2, 0));
		assertFalse(NSystemDisplay.collidesWith(0, 0, 0, 10, 10, o, 20, 20, 0, 0, 2, 2, 0));
		// The box covers x 0 to 9, so a region starting at x = 10 only touches its edge and does
		// not collide.
		assertFalse(NSystemDisplay.collidesWith(0, 0, 0, 10, 10, o, 10, 8, 0, 0, 2, 2, 0));
		// Pixel test (mode 2): a hit needs both pixels to differ from the given colour.
		assertFalse(NSystemDisplay.collidesWith(0, 0, 0, 10, 10, o, 8, 8, 0, 0, 2, 2, 2 << 24));
		NSystemDisplay.setAvailableColor(0, RED, 0, 0);
		NSystemDisplay.drawPixel(0, 9, 9, true);
		// The red pixel at (9, 9) overlaps the green region's (1, 1), and both differ from 0, so
		// the pixel test hits.
		assertTrue(NSystemDisplay.collidesWith(0, 0, 0, 10, 10, o, 8, 8, 0, 0, 2, 2, 2 << 24));
	}
}
