/*
 * Typed lookups of system properties, each with a fallback value.
 */
package com.fenreren.microbsp.microui;

/**
 * The launcher's settings, read from the system properties on every call. A missing value, or an
 * int that does not parse, gives the default.
 */
public class Properties {

	public static String get(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static int get(String key, int defaultValue) {
		try {
			// Surrounding spaces are allowed: " 12 " gives 12, "abc" gives the default.
			return Integer.parseInt(System.getProperty(key, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean get(String key, boolean defaultValue) {
		String value = System.getProperty(key);
		// An unset key gives the default, but any set value other than "true", in any case, gives
		// false; "yes" gives false.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
