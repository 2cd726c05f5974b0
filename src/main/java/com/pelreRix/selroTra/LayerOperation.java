package com.pelreRix.selroTra;

public abstract class LayerOperation extends selroTra.selroTra.Command {

	/**
	 * Each subclass decides how the layer reaches the viewport; LayerDrawOperation forwards to
	 * DisplayDriver.
	 */
	public abstract void paint(DisplayDriver layer, Viewport vp,
		int targetAddressOffset, int targetLineOffset, int idx, int idy, boolean transparentFlag,
		int commandId);
}
