/*
 * An empty start hook, kept so that callers can run it before the display system is built.
 */
package com.pelreRix.bosStackC;

/**
 * The display library's start, run once before the display system is built. The simulator has
 * nothing to prepare here: the driver sets itself up when the first graphics context is asked for.
 */
public class DisplayLibrary {

	public static void initialize() {
	}
}
