/*
 * Checks NSystemDisplay on the 64x48 host screen, most cases once per driver in Screen.DRIVERS.
 * Start-up hands out context 0 and no other, and offscreen ids are reused after closing. Drawing
 * must obey the clip, the dotted style, the brush and the colour filter. Every test restarts the
 * host, draws in red, and inspects pixels through Screen.count and Screen.set or through
 * TestHost.pixel.
 */
package com.pelreRix.selroTra;

import static com.pelreRix.selroTra.Screen.RED;
import static com.pelreRix.selroTra.Screen.count;
import static com.pelreRix.selroTra.Screen.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.FieldSource;

import com.fenreren.image.HostResources;
import com.fenreren.microbsp.microui.natives.NSystemDisplay;

import testhost.TestHost;

/**
 * Start-up, characteristics, offscreens, flush and brush, and the clip, dotted-style and
 * colour-filter rules the drawing rests on.
 */
class DisplayStateTest {

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void startGivesContextZeroOnce(String driver) {
		assertEquals(0, TestHost.start(driver));
		// After start, no further context is given, whichever id is asked for.
		assertEquals(-1, NSystemDisplay.initAndGetNextGraphicsContextId(0));
		assertEquals(-1, NSystemDisplay.initAndGetNextGraphicsContextId(1));
	}

	@Test
	void characteristicsContrastAndBacklight() {
		TestHost.start("opaque");
		assertEquals(64, NSystemDisplay.getWidth(0));
		assertEquals(48, NSystemDisplay.getHeight(0));
		assertEquals(32, NSystemDisplay.getNbBitsPerPixel(0));
		assertTrue(NSystemDisplay.isColor(0));
		assertEquals(1 << 24, NSystemDisplay.getNumberOfColors(0));
		assertTrue(NSystemDisplay.isDoubleBuffered(0));
		assertTrue(NSystemDisplay.hasBacklight(0));
		assertEquals(16, NSystemDisplay.getFillPolygonMaxEdges());
		assertEquals(0x123456, NSystemDisplay.getDisplayColor(0, 0x123456));
		NSystemDisplay.setContrast(0, 7);
		NSystemDisplay.setBacklight(0, 9);
		NSystemDisplay.backlightOn(0, true);
		assertEquals(7, NSystemDisplay.getContrast(0));
		assertEquals(9, NSystemDisplay.getBacklight(0));
		assertTrue(TestHost.display().backlightOn);
	}

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void offscreensOpenLinkAndClose(String driver) {
		TestHost.start(driver);
		int off = NSystemDisplay.openOffScreen(0, 5, 6, false);
		// Offscreen ids start above 0, the id of the screen.
		assertTrue(off > 0);
		assertEquals(5, NSystemDisplay.getWidth(off));
		assertEquals(6, NSystemDisplay.getHeight(off));
		int link = NSystemDisplay.linkOffscreen(0, false);
		assertEquals(64, NSystemDisplay.getWidth(link));
		// A linked layer draws into the screen's buffer.
		NSystemDisplay.setAvailableColor(link, RED, 0, 0);
		NSystemDisplay.drawRect(link, 1, 1, 2, 2, 1, true);
		// A filled 2x2 rectangle drawn through the link puts four pixels on the screen.
		assertEquals(4, count());
		NSystemDisplay.closeOffScreen(off);
		// Closing frees the id, and the next open gets it back.
		assertEquals(off, NSystemDisplay.openOffScreen(0, 2, 2, false));
	}

	@Test
	void flushShowsWhatWasDrawn(@TempDir Path dir) throws Exception {
		TestHost.start("opaque");
		NSystemDisplay.setAvailableColor(0, RED, 0, 0);
		NSystemDisplay.drawRect(0, 10, 20, 3, 2, 1, true);
		File png = dir.resolve("screen.png").toFile();
		NSystemDisplay.flushScreen(0);
		TestHost.display().saveScreen(png);
		// The 3x2 rectangle at 10,20 covers rows 20 and 21, so 12,21 is red and 12,22 stays 0.
		assertEquals(RED, ImageIO.read(png).getRGB(12, 21));
		assertEquals(0, ImageIO.read(png).getRGB(12, 22));
	}

	@Test
	void brushStampsItsGlyphAtPointsAlongEllipsesAndInDashes() {
		TestHost.start("opaque");
		// The slot goes in the top byte of the font id. The low bits are 0 here, and 1 in the bold
		// id below.
		int font = addFont("brush.fnt", Screen.BRUSH_FONT) << 24;
		NSystemDisplay.setAvailableColor(0, RED, 0, 0);
		NSystemDisplay.setBrush(0, font, 'A');
		NSystemDisplay.drawPixel(0, 30, 30, true);
		assertEquals(10, count());
		// One stamp at 30,30 sets 10 pixels reaching from row 28 to row 32, but 30,29 stays clear.
		assertTrue(set(30, 28) && set(29, 30) && set(31, 32));
		assertFalse(set(30, 29));
		// The ellipse in the box (4, 4, 24, 14) is stamped all round its outline, not inside.
		NSystemDisplay.drawEllipse(0, 4, 4, 24, 14, 0, true);
		assertTrue(set(16, 2) && set(3, 11) && set(29, 11) && set(16, 20));
		assertFalse(set(16, 11) || set(1, 11) || set(31, 11));
		// A dashed stroke leaves gaps between its stamps.
		NSystemDisplay.drawLine(0, 34, 4, 60, 4, 2, true);
		// Style 2, dashed: 34 and 52 get stamps, and 46 falls in a gap.
		assertTrue(set(34, 4) && set(52, 4));
		assertFalse(set(46, 4));
		// Without a glyph the brush is a pixel again.
		int drawn = count();
		NSystemDisplay.setBrush(0, font, '\0');
		NSystemDisplay.drawPixel(0, 40, 40, true);
		assertEquals(drawn + 1, count());
		// A bold brush glyph 8 wide (byte 48 is the width of 'A') stamps the rows that drawChars
		// draws for it.
		byte[] wide = Screen.BRUSH_FONT.clone();
		wide[48] = 8;
		int bold = addFont("wide.fnt", wide) << 24 | 1;
		NSystemDisplay.setBrush(0, bold, 'A');
		NSystemDisplay.drawPixel(0, 30, 40, true);
		NSystemDisplay.drawChars(0, bold, 45, 38, new char[] { 'A' }, 0, 1, 10, false);
		// The glyph drawn with its corner at 45,38 matches the stamp at 30,40 moved to 26,38: the
		// stamp sits four columns left of the point and two rows above it.
		assertTrue(set(27, 38) && set(46, 38));
		for (int y = 38; y < 43; y++) {
			for (int x = 0; x < 10; x++) {
				assertEquals(set(45 + x, y), set(26 + x, y), x + "," + y);
			}
		}
	}

	/** Registers {@code data} as the listed internal font {@code file}; @return its slot. */
	private static int addFont(String file, byte[] data) {
		// The file is served from HostResources, listed in the internal-font property, and passed
		// as its name with a leading slash, in ASCII bytes.
		HostResources.put(file, data);
		System.setProperty("frontpanel.fonts.internal.list", file);
		byte[] name = ("/" + file).getBytes(StandardCharsets.US_ASCII);
		return NSystemDisplay.addInternalFont(name, 0, name.length, false);
	}

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void drawingKeepsToTheClipOnlyWhenAsked(String driver) {
		TestHost.start(driver);
		NSystemDisplay.setAvailableColor(0, RED, 0, 0);
		NSystemDisplay.setClipRect(0, 4, 4, 6, 6);
		NSystemDisplay.drawRect(0, 2, 2, 10, 10, 1, true);
		// The 10x10 fill is cut to the 6x6 clip: 36 pixels.
		assertEquals(36, count(0, 4, 4, 6, 6));
		assertEquals(36, count());
		NSystemDisplay.drawCircle(0, 0, 0, 15, 1, true);
		NSystemDisplay.drawPolygon(0, new int[] { 0, 0, 30, 0, 0, 30 }, 6, 1, true);
		NSystemDisplay.drawLine(0, 0, 12, 40, 5, 0, true);
		NSystemDisplay.drawPixel(0, 20, 20, true);
		// The circle and the triangle cover the clip too, but only redraw its 36 red pixels. The
		// line and the pixel at 20,20 lie outside the clip.
		assertEquals(36, count());
		// With false the clip is ignored.
		NSystemDisplay.drawPixel(0, 20, 20, false);
		assertTrue(set(20, 20));
		// The clip is cut to the layer: x -3 and width 10 give columns 0 to 6.
		NSystemDisplay.setClipRect(0, -3, 40, 10, 20);
		NSystemDisplay.drawHLine(0, 0, 63, 47, 0, true);
		// The clip's rows 40 to 59 are likewise cut to rows 40 to 47, so row 47 is inside.
		assertEquals(7, count(0, 0, 47, 64, 1));
	}

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void dottedStyleDrawsTwoOnTwoOff(String driver) {
		TestHost.start(driver);
		NSystemDisplay.setAvailableColor(0, RED, 0, 0);
		NSystemDisplay.drawHLine(0, 2, 9, 30, 2, true);
		NSystemDisplay.drawVLine(0, 40, 2, 9, 2, true);
		for (int i = 0; i < 8; i++) {
			// Two on, two off from the start: i 0 and 1 are set, 2 and 3 are clear, and the
			// pattern repeats.
			assertEquals(i % 4 < 2, set(2 + i, 30), "x" + i);
			assertEquals(i % 4 < 2, set(40, 2 + i), "y" + i);
		}
		NSystemDisplay.drawRect(0, 20, 20, 7, 7, 2, true);
		// The outline of the 7x7 rectangle keeps the same pattern from its corner.
		assertTrue(set(20, 20) && set(21, 20));
		assertFalse(set(22, 20) || set(23, 20));
	}

	/**
	 * In these rows, mode 1 adds the operand per channel (0x10 + 0x05 = 0x15), and mode 2
	 * subtracts it down to 0. Modes 3, 4 and 5 give OR, AND and XOR. Flag 0x10 inverts the colour
	 * before mode 3 (0xEF OR 0xFF = 0xFF, then 0xDF and 0xCF). Flag 0x20 inverts after mode 1
	 * (0x10 + 0x0F = 0x1F, inverted to 0xE0). Modes 0 and 9 leave the colour as it is, and alpha
	 * stays 0xFF.
	 */
	@ParameterizedTest
	@CsvSource({ "0x050505, 1, 0xFF152535", "0x201010, 2, 0xFF001020", "0xFF0000, 3, 0xFFFF2030",
			"0x00F0F0, 4, 0xFF002030", "0x102000, 5, 0xFF000030", "0xFF0000, 0x13, 0xFFFFDFCF",
			"0x0F0000, 0x21, 0xFFE0DFCF", "0x123456, 0, 0xFF102030", "0x123456, 9, 0xFF102030" })
	void setAvailableColorAppliesTheFilter(String operand, String mode, String expected) {
		TestHost.start("opaque");
		NSystemDisplay.setAvailableColor(0, 0xFF102030, Integer.decode(operand), Integer.decode(mode));
		NSystemDisplay.drawPixel(0, 0, 0, false);
		// -1 takes the filter the layer already has.
		NSystemDisplay.setAvailableColor(0, 0xFF102030, 0, -1);
		NSystemDisplay.drawPixel(0, 1, 0, false);
		assertEquals(Long.decode(expected).intValue(), TestHost.pixel(0, 0, 0));
		assertEquals(Long.decode(expected).intValue(), TestHost.pixel(0, 1, 0));
	}
}
