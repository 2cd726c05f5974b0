/*
 * Gives the natives the device the host has already filled with widgets.
 */
package com.fenreren.microbsp.microui;

import ej.duik.Device;

/**
 * Entry of the UI server: the front panel is the host's device, built by the host before the
 * application starts.
 */
public class Startup {

	/** @return the device that holds the front panel's widgets. */
	public static synchronized Device initialize() {
		return Device.getDevice();
	}
}
