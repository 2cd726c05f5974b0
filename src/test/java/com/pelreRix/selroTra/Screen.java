/*
 * Static helpers shared by the display tests. DRIVERS feeds the parameterized tests through
 * @FieldSource. set and count read framebuffers through TestHost.pixel and treat any non-zero ARGB
 * value as drawn. unflushed compares the framebuffer with a saved image of the panel.
 * noDisplaySystem and layeredDrawer set up the display system and drivers for the tests that need
 * them. count() assumes a 64x48 screen.
 */
package com.pelreRix.selroTra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HexFormat;

import javax.imageio.ImageIO;

import com.fenreren.microbsp.microui.natives.NSystemDisplay;
import com.fenreren.selroTra.DisplaySystem;
import com.fenreren.selroTra.LcdSystem;
import com.pelreRix.bosStackC.DisplayAdapter;
import com.pelreRix.selroTra.pelreRix.OpaqueLayer;

import ej.duik.Display;
import testhost.TestHost;

/** Reads the stand-in host's framebuffers for the display tests. */
final class Screen {

	/**
	 * These driver names are passed to TestHost.start.
	 */
	static final String[] DRIVERS = { "plain", "opaque", "mask", "alpha" };

	static final int RED = 0xFFFF0000;

	/** A 1-bit font file whose 'A' is 3x5, the brush of the tests: .#. #.# ### #.# #.# */
	static final byte[] BRUSH_FONT = HexFormat.of().parseHex("00000000040002000400050004000300" + "04012426"
			+ "2e000000300000003200000036000000" + "0100" + "540069006e007900" + "4142" + "0303" + "00000100"
			+ "40a0e0a0a0" + "c0a0c0a0c0");

	/**
	 * No instances are made; every helper is static.
	 */
	private Screen() {
	}

	/** @return whether the screen pixel is drawn (not 0). */
	static boolean set(int x, int y) {
		// Any non-zero value counts, whatever its alpha byte.
		return TestHost.pixel(0, x, y) != 0;
	}

	/** @return how many pixels of the rectangle are drawn in offscreen id. */
	static int count(int id, int x, int y, int w, int h) {
		// id 0 is the screen, and other ids are offscreens returned by the natives.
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

	/** Flushes the screen; @return how many drawn pixels of the rectangle the panel does not show. */
	static int unflushed(int x, int y, int w, int h) throws IOException {
		// The flush comes first, so the saved panel image reflects what was drawn.
		NSystemDisplay.flushScreen(0);
		File png = File.createTempFile("screen", ".png");
		png.deleteOnExit();
		// The panel is saved as a PNG file and read back with ImageIO, so getRGB can compare it
		// with the framebuffer.
		TestHost.display().saveScreen(png);
		BufferedImage shown = ImageIO.read(png);
		int n = 0;
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				// Only drawn pixels are compared, so blank framebuffer pixels never count as
				// unflushed.
				n += TestHost.pixel(0, i, j) != 0 && shown.getRGB(i, j) != TestHost.pixel(0, i, j) ? 1 : 0;
			}
		}
		return n;
	}

	/** Leaves no display started by the natives. */
	static void noDisplaySystem() {
		// The LcdSystem singleton is replaced with one whose newDisplaySystem returns null, so
		// natives find no display system to start.
		LcdSystem.setSingleton(new LcdSystem() {
			@Override
			public DisplaySystem newDisplaySystem() {
				return null;
			}
		});
	}

	/** @return a started LayeredDrawer: an OpaqueLayer on a 16x12 display, then a plain driver on {@code second}. */
	static LayeredDrawer layeredDrawer(Display second) {
		// Index 0 is an OpaqueLayer on a new 16x12 Display, and index 1 is a plain DisplayDriver
		// on the given display.
		LayeredDrawer drawer = new LayeredDrawer(new DisplayDriver[] { new OpaqueLayer(0, new DisplayAdapter(new Display(16, 12), false)),
				new DisplayDriver(0, new DisplayAdapter(second, false)) });
		// Each index is initialized separately, and both must report true before the drawer is
		// returned.
		assertTrue(drawer.initialize(0));
		assertTrue(drawer.initialize(1));
		return drawer;
	}
}
