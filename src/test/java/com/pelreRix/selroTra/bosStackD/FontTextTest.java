/*
 * Registers the font bytes in TINY as a host resource, lists the file name in a system property,
 * then calls addInternalFont, which returns a slot. Drawing and measuring calls take the slot
 * shifted left by 24, with style bits added in the low bits. Query calls such as
 * getFontStylesAndFilters take the bare slot. Each test starts the opaque driver with INK first,
 * and drawn text is checked row by row through assertPicture.
 */
package com.pelreRix.selroTra.bosStackD;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.fenreren.hil.ExternalLoader;
import com.fenreren.image.HostResources;
import com.fenreren.microbsp.microui.natives.NSystemDisplay;

import selroTra.selroTra.ObjectLookup;
import testhost.TestHost;

/**
 * Fonts and text, run from the natives on the stand-in host, with a small font file: 1 bit per
 * pixel, glyphs 'A' and 'B' 3 pixels wide and 5 high, baseline 4, space 3, tab 4 spaces,
 * descriptor "Tiny", identifier 1, little-endian like the display. A font handle is its slot
 * shifted to the top byte, with the style bits bold 1, italic 2 and underline 4.
 */
class FontTextTest {

	/**
	 * Byte 3 and byte 4 of a fresh copy of these bytes are patched by addFont for each
	 * registration.
	 */
	private static final String TINY = "00000000040002000400050004000300" + "04012426" + "2e000000300000003200000036000000"
			+ "0100" + "540069006e007900" + "4142" + "0303" + "00000100" + "40a0e0a0a0" + "c0a0c0a0c0";
	/**
	 * A colour used nowhere else, so assertPicture can tell ink apart from any other drawn value.
	 */
	private static final int INK = 0xFF2040C0;
	private static final int BOLD = 1, ITALIC = 2, UNDERLINE = 4;

	@BeforeEach
	void start() {
		// 0 means the driver started.
		assertEquals(0, TestHost.start("opaque"));
		NSystemDisplay.setAvailableColor(0, INK, 0, 0);
	}

	@Test
	void addInternalFontRegistersListedFontsOnly() {
		// The first internal registration returns slot 9, and the external one returns 8.
		assertEquals(9, addFont("tiny.fnt", 0, false));
		// External names lose their first and last characters.
		assertEquals(8, addFont("tiny2.fnt", 0, true));
		byte[] unlisted = "/other.fnt".getBytes(StandardCharsets.US_ASCII);
		// A name that is not in the list property is refused with -4.
		assertEquals(-4, NSystemDisplay.addInternalFont(unlisted, 0, unlisted.length, false));
		System.setProperty("frontpanel.fonts.internal.list", "none.fnt");
		byte[] missing = "/none.fnt".getBytes(StandardCharsets.US_ASCII);
		// A name that is listed but has no resource behind it gets the same -4.
		assertEquals(-4, NSystemDisplay.addInternalFont(missing, 0, missing.length, false));
	}

	@Test
	void fontQueriesAnswerFromTheHeader() {
		int slot = addFont("tiny.fnt", 0, false);
		int font = slot << 24;
		assertEquals(5, NSystemDisplay.getFontHeight(font));
		assertEquals(4, NSystemDisplay.getFontBaseline(font));
		// Styles take the slot itself; a monospace font adds 256.
		assertEquals(0, NSystemDisplay.getFontStylesAndFilters(slot));
		// Format 8 in byte 3 makes the font monospace, which shows as 256.
		assertEquals(256, NSystemDisplay.getFontStylesAndFilters(addFont("mono.fnt", 8, false)));
		assertEquals(4, NSystemDisplay.getArraySize(font, 0));
		// Kind 0 gives the descriptor's length, 4 for "Tiny", and kind 1 gives the count of
		// identifiers.
		assertEquals(1, NSystemDisplay.getArraySize(font, 1));
		byte[] descriptor = new byte[4];
		assertEquals(0, NSystemDisplay.getFontDescriptor(font, descriptor));
		assertEquals("Tiny", new String(descriptor, StandardCharsets.US_ASCII));
		int[] identifiers = new int[1];
		assertEquals(0, NSystemDisplay.getFontIdentifiers(font, identifiers));
		assertArrayEquals(new int[] { 1 }, identifiers);
	}

	@ParameterizedTest
	@ValueSource(strings = { "plain", "opaque", "mask", "alpha" })
	void drawCharsDrawsTheGlyphsInTheCurrentColour(String driver) {
		assertEquals(0, TestHost.start(driver));
		NSystemDisplay.setAvailableColor(0, INK, 0, 0);
		int font = addFont("tiny.fnt", 0, false) << 24;
		char[] text = "xAB".toCharArray();
		// Offset 1 and length 2 skip the 'x', so only "AB" is drawn at (2, 3). A return of 0 means
		// the call succeeded.
		assertEquals(0, NSystemDisplay.drawChars(0, font, 2, 3, text, 1, 2, 6, false));
		assertPicture(1, 2, ".....",
				"..#.##..",
				".#.##.#.",
				".#####..",
				".#.##.#.",
				".#.###..",
				"........");
	}

	@Test
	void setEllipsisEndsTextCutByTheClipWithDots() {
		int font = addFont("tiny.fnt", 0, false) << 24;
		char[] text = "ABABABAB".toCharArray();
		// The clip allows x 0 to 23, but eight 3-wide glyphs from x = 2 would reach x = 25.
		NSystemDisplay.setClipRect(0, 0, 0, 24, 48);
		NSystemDisplay.setEllipsis(0, true);
		NSystemDisplay.drawChars(0, font, 2, 2, text, 0, 8, 32, false);
		NSystemDisplay.setEllipsis(0, false);
		NSystemDisplay.drawChars(0, font, 2, 10, text, 0, 8, 32, false);
		// Three dots two apart on the last row after the last glyph; without, glyphs up to the clip.
		assertPicture(14, 2, ".#.........",
				"#.#........",
				"###........",
				"#.#.#.#.#..",
				"#.#........");
		// Without ellipsis, the glyphs continue to x 23, and the last B keeps only its first
		// column.
		assertPicture(14, 10, ".#.##..#.#.",
				"#.##.##.##.",
				"#####.####.",
				"#.##.##.##.",
				"#.###.#.##.");
	}

	@Test
	void drawCharsStylesAndMissingGlyphs() {
		int font = addFont("tiny.fnt", 0, false) << 24;
		// A char missing from the table is a box of the baseline's height, 7 pixels on.
		char[] text = "A\u00e9B".toCharArray();
		// All three style bits are ORed into the handle at once.
		NSystemDisplay.drawChars(0, font | BOLD | ITALIC | UNDERLINE, 2, 2, text, 0, 3, 30, false);
		// Italic shifts rows 0-1 one pixel right; bold ORs each pixel into its right neighbour,
		// one column past the glyph.
		assertPicture(1, 1, "....................",
				"...########...###....",
				"..####....#...####...",
				".#####....#..###.....",
				".#####....#..####....",
				".##########..###.....",
				".....................",
				".#################...",
				".....................");
	}

	@Test
	void drawDeformedCharsScalesTheGlyphs() {
		int font = addFont("tiny.fnt", 0, false) << 24;
		char[] text = "AB".toCharArray();
		// At 2x scale, each 3x5 glyph becomes 6x10. A return of 0 means the call succeeded.
		assertEquals(0, NSystemDisplay.drawDeformedChars(0, font, 2, 2, text, 0, 2, 6, 2f, 2f, false));
		// Each output pixel samples the glyph bilinearly, rounded: every ink pixel shows.
		assertPicture(1, 1, "..............",
				"...###.#####..",
				"...###.#####..",
				".##...###...#.",
				".##...###...#.",
				".###########..",
				".###########..",
				".###########..",
				".##...###...#.",
				".##...###...#.",
				".##...######..",
				"..............");
		// Underlined, the line runs two rows below the scaled baseline; cut by the clip, the
		// dots follow the last whole glyph on the scaled bottom row.
		NSystemDisplay.drawDeformedChars(0, font | UNDERLINE, 2, 14, text, 0, 1, 3, 2f, 2f, false);
		NSystemDisplay.setClipRect(0, 0, 30, 24, 18);
		NSystemDisplay.setEllipsis(0, true);
		// Each scaled glyph is 6 wide, so the fourth glyph, from x 20, would pass the clip at 24.
		NSystemDisplay.drawDeformedChars(0, font, 2, 30, "ABAB".toCharArray(), 0, 4, 12, 2f, 2f, false);
		assertPicture(1, 24, ".######.", "........");
		String blank = "..........";
		// Only the row at y 37 holds dots, at x 15, 17 and 19. The third glyph is not drawn.
		assertPicture(14, 30, blank, blank, blank, blank, blank, blank, blank, ".#.#.#....", blank, blank);
	}

	@Test
	void charsWidthMeasuresTheString() {
		int font = addFont("tiny.fnt", 0, false) << 24;
		// Each glyph is 3 wide, and a space is also 3, so "A B" measures 9. A tab is four spaces,
		// so it measures 12. The missing '?' takes 7, so "A?" measures 10.
		assertEquals(6, width(font, "AB"));
		assertEquals(9, width(font, "A B"));
		assertEquals(12, width(font, "\t"));
		assertEquals(10, width(font, "A?"));
		// Bold adds one per glyph (not per space or tab), italic a third of the height.
		assertEquals(8, width(font | BOLD, "AB"));
		// The sum is 3 + 3 + 12 + 3 = 21, and bold adds 1 for each of the two glyphs, giving 23.
		assertEquals(23, width(font | BOLD, "A \tB"));
		// Italic adds 5 / 3 = 1 for a height of 5.
		assertEquals(7, width(font | ITALIC, "AB"));
		// Monospace: every char, space and unknown char takes the default advance 4, a tab four.
		int mono = addFont("mono.fnt", 8, false) << 24;
		// The four characters take 4 each, and the tab takes 16, for a total of 32.
		assertEquals(32, width(mono, "A B?\t"));
		assertEquals(9, width(mono | BOLD, "AB"));
	}

	@Test
	void monospaceFontsDrawGlyphsAtTheDefaultAdvance() {
		int mono = addFont("mono.fnt", 8, false) << 24;
		// With an advance of 4, B takes columns 2 to 4 and A takes columns 6 to 8.
		NSystemDisplay.drawChars(0, mono, 2, 2, "BA".toCharArray(), 0, 2, 8, false);
		assertPicture(2, 2, "##...#..",
				"#.#.#.#.",
				"##..###.",
				"#.#.#.#.",
				"##..#.#.");
	}

	@Test
	void fontsWithExternalDataAreReadThroughTheHostsLoader() {
		// The loader is registered under this name before the font is added, so the font can read
		// its data through it.
		ObjectLookup.register("IExternalLoaderIndirection", new ExternalLoader(false));
		// Flag 0x10 in byte 4 makes the font's data come through the loader. Width, descriptor and
		// glyphs still match the internal font.
		int font = addFont("ext.fnt", 0, false, 0x10) << 24;
		assertEquals(6, width(font, "AB"));
		byte[] descriptor = new byte[4];
		assertEquals(0, NSystemDisplay.getFontDescriptor(font, descriptor));
		assertEquals("Tiny", new String(descriptor, StandardCharsets.US_ASCII));
		NSystemDisplay.drawChars(0, font, 2, 2, "BA".toCharArray(), 0, 2, 6, false);
		assertPicture(2, 2, "##..#.",
				"#.##.#",
				"##.###",
				"#.##.#",
				"##.#.#");
	}

	private static int width(int font, String text) {
		return NSystemDisplay.charsWidth(font, text.toCharArray(), 0, text.length());
	}

	/** Checks the screen from (x, y): '#' is the ink, '.' the blank screen. */
	private static void assertPicture(int x, int y, String... rows) {
		StringBuilder seen = new StringBuilder();
		for (int row = 0; row < rows.length; row++) {
			for (int col = 0; col < rows[row].length(); col++) {
				int pixel = TestHost.pixel(0, x + col, y + row);
				// Any value other than INK or 0 shows as '?', so a wrong colour fails the
				// comparison.
				seen.append(pixel == INK ? '#' : pixel == 0 ? '.' : '?');
			}
			seen.append('\n');
		}
		assertEquals(String.join("\n", rows) + "\n", seen.toString());
	}

	private static int addFont(String file, int format, boolean external) {
		return addFont(file, format, external, 0);
	}

	/** Registers the tiny font, with {@code format} in byte 3 and {@code flags} in byte 4, under a listed name. */
	private static int addFont(String file, int format, boolean external, int flags) {
		// The bytes are parsed fresh on each call, so a patch never carries over to the next font.
		byte[] font = HexFormat.of().parseHex(TINY);
		font[3] = (byte) format;
		// OR keeps the bits byte 4 already has.
		font[4] |= flags;
		HostResources.put(file, font);
		// The property names only this file.
		System.setProperty(external ? "frontpanel.fonts.external.list" : "frontpanel.fonts.internal.list", file);
		// External names get a trailing slash. Without their first and last characters, they match
		// the listed name.
		byte[] name = ("/" + file + (external ? "/" : "")).getBytes(StandardCharsets.US_ASCII);
		return NSystemDisplay.addInternalFont(name, 0, name.length, external);
	}
}
