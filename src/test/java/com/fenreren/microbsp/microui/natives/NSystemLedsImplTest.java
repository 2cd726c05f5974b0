/*
 * Checks the LED natives against three Led widgets added to the shared device when the class
 * loads, so the panel count is 3. A system property, when set, replaces that count on each call to
 * getNbLeds. clearProperty removes it after every test, so the other test sees the real count.
 */
package com.fenreren.microbsp.microui.natives;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ej.duik.Device;
import ej.duik.Led;

/** The LED natives, on three LEDs added to the panel once per JVM. */
class NSystemLedsImplTest {

	private static final String COUNT = "com.fenreren.microbsp.microui.io.leds";
	private static final Led[] LEDS = leds();

	private static Led[] leds() {
		Led[] leds = { new Led(), new Led(), new Led() };
		for (Led led : leds) {
			Device.getDevice().add(led);
		}
		return leds;
	}

	@AfterEach
	void clearProperty() {
		System.clearProperty(COUNT);
	}

	@Test
	void countsTheLedsAndKeepsTheirIntensities() {
		assertEquals(LEDS.length, NSystemLedsImpl.getNbLeds());
		NSystemLedsImpl.setLedIntensityNative(0, 200);
		NSystemLedsImpl.setLedIntensityNative(2, 17);
		assertEquals(200, NSystemLedsImpl.getLedIntensityNative(0));
		// LED 1 was never set and reads 0; LED 2 shows that the native value reaches the widget.
		assertEquals(0, NSystemLedsImpl.getLedIntensityNative(1));
		assertEquals(17, LEDS[2].getIntensity());
	}

	@Test
	void thePropertyOverridesTheCountOnEveryCall() {
		assertEquals(LEDS.length, NSystemLedsImpl.getNbLeds());
		System.setProperty(COUNT, "5");
		assertEquals(5, NSystemLedsImpl.getNbLeds());
		System.clearProperty(COUNT);
		assertEquals(LEDS.length, NSystemLedsImpl.getNbLeds());
	}
}
