package com.fenreren.hil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the simulator host's array bridge. The application and the host share one JVM
 * here, so arrays need no copying in either direction; resources are read from the class path.
 */
public class HIL {

	private static final HIL INSTANCE = new HIL();

	public static HIL getInstance() {
		return INSTANCE;
	}

	public void refreshImmortalContent(Object array, int offset, int length) {
	}

	public void refreshImmortalContent(Object array) {
	}

	public void refreshContent(Object array) {
	}

	public void flushContent(Object array) {
	}

	public boolean isImmortal(Object array) {
		return false;
	}

	/** @return a fresh copy of the named resource, or null when there is none. */
	public byte[] getResourceContent(String name) {
		String path = name.startsWith("/") ? name.substring(1) : name;
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}
}
