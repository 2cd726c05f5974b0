/*
 * Serves test resources through the calling thread's context class loader: put writes the bytes to
 * a file in one temporary directory, then makes sure that thread's context loader also searches
 * that directory. Other threads' loaders are left unchanged.
 */
package com.fenreren.image;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Plays the host's resources: files written to a directory that the context class loader, where
 * the stand-in HIL looks, serves.
 */
public final class HostResources {

	private static Path directory;

	private HostResources() {
	}

	/** Makes {@code content} the resource {@code name} (without a leading slash). */
	public static synchronized void put(String name, byte[] content) {
		try {
			if (directory == null) {
				// Created once, on the first put; later files go into the same directory.
				directory = Files.createTempDirectory("resources");
				directory.toFile().deleteOnExit();
			}
			Path file = directory.resolve(name);
			Files.write(file, content);
			// deleteOnExit removes entries in reverse order of registration, so the files go
			// before the directory that was registered earlier.
			file.toFile().deleteOnExit();
			install();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void install() throws MalformedURLException {
		ClassLoader current = Thread.currentThread().getContextClassLoader();
		// Skips wrapping when the context loader is already one whose first URL is the directory,
		// so repeated puts do not stack loaders; files written later are still found because the
		// directory is searched on each lookup.
		if (!(current instanceof URLClassLoader && ((URLClassLoader) current).getURLs()[0].equals(directory.toUri().toURL()))) {
			Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { directory.toUri().toURL() }, current));
		}
	}
}
