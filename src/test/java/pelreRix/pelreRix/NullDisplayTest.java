/*
 * Adds a NullDisplay to the device, then calls the display natives and expects every query to
 * answer 0 or false. The display is added before initAndGetNextGraphicsContextId, so the natives
 * find it when they start. The drawing calls at the end have no assertions, so they pass as long
 * as no exception is thrown.
 */
package pelreRix.pelreRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.fenreren.microbsp.microui.natives.NSystemDisplay;

import ej.duik.Device;

/**
 * A front panel whose display is a NullDisplay: the display starts and every query answers zero.
 */
class NullDisplayTest {

	@Test
	void aNullDisplayAnswersZero() {
		Device.getDevice().add(new NullDisplay());
		// 0 is the first graphics context id, and the queries below use it.
		assertEquals(0, NSystemDisplay.initAndGetNextGraphicsContextId(0));
		assertEquals(0, NSystemDisplay.getWidth(0));
		assertEquals(0, NSystemDisplay.getHeight(0));
		assertEquals(0, NSystemDisplay.getNbBitsPerPixel(0));
		assertEquals(0, NSystemDisplay.getNumberOfColors(0));
		assertFalse(NSystemDisplay.isColor(0));
		assertFalse(NSystemDisplay.isDoubleBuffered(0));
		// Any colour maps to 0.
		assertEquals(0, NSystemDisplay.getDisplayColor(0, 0x123456));
		// Drawing on the empty screen touches nothing.
		NSystemDisplay.setAvailableColor(0, 0xFFFFFFFF, 0, 0);
		// A filled 4x4 rectangle and a flush on a display with no pixels must complete without
		// throwing.
		NSystemDisplay.drawRect(0, 0, 0, 4, 4, 1, true);
		NSystemDisplay.flushScreen(0);
	}
}
