/*
 * Gives the tests one shared 64x48 Display, which is added to the Device once, on first use. start
 * resets it for each test: it blanks the screen buffer and sets the LCDSystem.DRIVER property. It
 * then installs a new LCDSystem as the singleton and initialises graphics context 0. pixel reads
 * offscreen pixels back for assertions.
 */
package testhost;

import java.util.Arrays;

import com.fenreren.microbsp.microui.LCDSystem;
import com.fenreren.microbsp.microui.natives.NSystemDisplay;
import com.fenreren.selroTra.LcdSystem;

import ej.duik.Device;
import ej.duik.Display;

/**
 * Plays the host for the tests: one front panel per JVM with a 64x48 display.
 */
public final class TestHost {

	private static Display display;

	private TestHost() {
	}

	/** @return the panel's display, added to the device on the first call. */
	public static synchronized Display display() {
		// The method is synchronized, so callers on two threads can't both see null and add two
		// displays to the device.
		if (display == null) {
			display = new Display(64, 48);
			Device.getDevice().add(display);
		}
		return display;
	}

	/**
	 * Builds a fresh display system with the given driver ("plain", "opaque", "mask", "alpha") on a
	 * blank screen, and asks for graphics context 0.
	 *
	 * @return what initAndGetNextGraphicsContextId answered
	 */
	public static int start(String driver) {
		// Offscreen 0 is the screen, so this clears whatever earlier tests drew before the new
		// system starts.
		Arrays.fill(display().getPixels(0), 0);
		System.setProperty(LCDSystem.DRIVER, driver);
		LcdSystem.setSingleton(new LCDSystem());
		return NSystemDisplay.initAndGetNextGraphicsContextId(0);
	}

	/** @return the ARGB value of a pixel of an offscreen of the display. */
	public static int pixel(int id, int x, int y) {
		return display().readPixel(id, x, y);
	}
}
