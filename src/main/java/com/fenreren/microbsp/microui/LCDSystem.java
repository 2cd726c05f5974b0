/*
 * Builds the display system on demand. It takes the first Display of the device returned by
 * Startup.initialize and wraps it in a DisplayAdapter with the configured byte order. It then
 * chooses one of four driver classes over that adapter. Both settings are read on each call
 * through Properties.
 */
package com.fenreren.microbsp.microui;

import com.fenreren.selroTra.DisplaySystem;
import com.fenreren.selroTra.LcdSystem;
import com.pelreRix.bosStackC.DisplayAdapter;
import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.pelreRix.AlphaLayer;
import com.pelreRix.selroTra.pelreRix.MaskLayer;
import com.pelreRix.selroTra.pelreRix.OpaqueLayer;

import ej.duik.Display;
import ej.duik.VisualObject;
import pelreRix.pelreRix.NullDisplay;

/**
 * Builds the display system over the front panel's first display (a {@link NullDisplay} when the
 * panel has none). The setting {@value #DRIVER} picks the driver: {@code plain}, {@code opaque}
 * (the default), {@code mask} or {@code alpha}; {@value #BIG_ENDIAN} gives the byte order of the
 * display's images and fonts (default false).
 */
public class LCDSystem extends LcdSystem {

	public static final String DRIVER = "com.fenreren.microbsp.microui.display.driver";
	public static final String BIG_ENDIAN = "com.fenreren.microbsp.microui.display.bigEndian";

	@Override
	public DisplaySystem newDisplaySystem() {
		VisualObject[] displays = Startup.initialize().getVisualObjects(Display.class);
		// Only the first display is used; any others on the panel are ignored.
		Display display = displays.length > 0 ? (Display) displays[0] : new NullDisplay();
		DisplayAdapter adapter = new DisplayAdapter(display, Properties.get(BIG_ENDIAN, false));
		// Any value other than plain, mask or alpha, misspellings included, gives the opaque
		// layer.
		switch (Properties.get(DRIVER, "opaque")) {
		case "plain":
			return new DisplayDriver(0, adapter);
		case "mask":
			return new MaskLayer(0, adapter);
		case "alpha":
			return new AlphaLayer(0, adapter);
		default:
			return new OpaqueLayer(0, adapter);
		}
	}
}
