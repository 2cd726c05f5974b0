package com.pelreRix.selroTra;

/**
 * Paints one span of a filled arc row through the static DisplayDriver.drawArcSpan.
 */
class DefaultArcSpanPainter extends LayerBlockOperation {
	final DisplayDriver layer;
	DefaultArcSpanPainter(DisplayDriver layer) {
		this.layer = layer;
	}
    @Override
    public void paint(DisplayDriver writer, Viewport vp, int centerX, int startOffset, int endOffset, int x, int y,
        boolean endReached, boolean startReached, boolean reversed, int mode, boolean clip, int phase) {
        DisplayDriver.drawArcSpan(writer, vp, centerX, startOffset, endOffset, x, y, endReached, startReached,
        		reversed, mode, clip, phase);
    }
}
