/*
 * A Display whose every method here does nothing or returns a fixed value. It returns zero for
 * sizes, depth, color counts and color conversions, and false for the boolean queries.
 */
package pelreRix.pelreRix;

import ej.duik.Display;
import ej.duik.Offscreen;

public class NullDisplay extends Display {
	public int getRowBytes(int width) {
		return 0;
	}

	public int getBufferSize() {
		return 0;
	}

	public boolean isReadOnly() {
		return false;
	}

	@Override
	public int getNbBitsPerPixel() {
		return 0;
	}

	@Override
	public int getNumberOfColors() {
		return 0;
	}

	@Override
	public boolean isColor() {
		return false;
	}

	@Override
	public boolean isDoubleBuffered() {
		return false;
	}

	public void loadImmutableImage(Offscreen offscreen, int xOrigin, int yOrigin, byte[] encoded) {
	}

	/**
	 * Both color conversions map any value to 0, so converting a color and converting it back
	 * doesn't return the input.
	 */
	public int displayColorToMicroUIColor(int value) {
		return 0;
	}

	public int microUIColorToDisplayColor(int value) {
		return 0;
	}

	public void configureDisplayUserExtensions() {
	}
}
