package com.fenreren.selroTra;

import runtime.core.Subsystem;

/**
 * Holds one LcdSystem and the DisplaySystem it built. Subclasses only supply newDisplaySystem.
 */
public abstract class LcdSystem implements Subsystem {
	/**
	 * Singleton instance used to access the LCD display facilities.
	 */
	static protected LcdSystem instance;

	/** 
	 * Display system built by the singleton when it is configured.
	 */
	private static DisplaySystem displaySystem;

	/**
	 * Configures the singleton to be used.
	 * @param singleton the LcdSystem to be used
	 */
	public static void setSingleton(LcdSystem singleton) {
		instance = singleton;
		// instance is assigned before newDisplaySystem runs. Calling this again replaces both.
		displaySystem = singleton.newDisplaySystem();
	}

	/**
	 * Returns the singleton to use.
	 * @return the singleton
	 */
	public static LcdSystem get() {
		// Null until setSingleton has been called.
		return instance;
	}

	/**
	 * Returns the display system built by the last setSingleton.
	 * 
	 * @return display system
	 */
	public static DisplaySystem getDisplaySystem() {
		return displaySystem;
	}
	
	/**
	 * New instance of display system used by the LCD singleton initialization.
	 * 
	 * @return display system
	 */
	public abstract DisplaySystem newDisplaySystem();

}
