package com.pelreRix.selroTra;

public abstract class LayerOperation extends selroTra.selroTra.Command {

	/**
	 * Paints one row span of a filled ellipse quadrant, from x1 to x2 on row y;
	 * LayerDrawOperation forwards to DisplayDriver.drawEllipseSpan.
	 */
	public abstract void paint(DisplayDriver driver, Viewport vp,
		int x1, int x2, int y, int mode, boolean clip,
		int phase);
}
