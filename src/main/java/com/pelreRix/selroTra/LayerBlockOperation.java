package com.pelreRix.selroTra;

public abstract class LayerBlockOperation extends selroTra.selroTra.Command {
	/**
	 * Paints one span of a filled arc row; DefaultArcSpanPainter forwards to
	 * DisplayDriver.drawArcSpan.
	 */
	public abstract void paint(DisplayDriver driver, Viewport vp,
        int centerX, int startOffset, int endOffset, int x, int y, boolean endReached, boolean startReached,
        boolean reversed, int mode, boolean clip, int phase);
}
