package com.pelreRix.selroTra;

public abstract class LayerOperation extends selroTra.selroTra.Command {

	/**
	 * Each subclass decides how the layer reaches the viewport; LayerDrawOperation forwards to
	 * DisplayDriver.
	 */
	public abstract void paint(DisplayDriver driver, Viewport vp,
		int x1, int x2, int y, int mode, boolean clip,
		int phase);
}
