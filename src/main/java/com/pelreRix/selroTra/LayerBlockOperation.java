package com.pelreRix.selroTra;

public abstract class LayerBlockOperation extends selroTra.selroTra.Command {
	/**
	 * All arguments reach the implementing subclass unchanged.
	 */
	public abstract void paint(DisplayDriver driver, Viewport vp,
        int centerX, int startOffset, int endOffset, int x, int y, boolean endReached, boolean startReached,
        boolean reversed, int mode, boolean clip, int phase);
}
