/*
 * Fits the static span painter to the LayerBlockOperation form: paint passes all its arguments
 * unchanged to DisplayDriver.drawArcSpan.
 */
package com.pelreRix.selroTra;

/**
 * Paints one span of a filled arc row through the static DisplayDriver.drawArcSpan.
 */
class DefaultArcSpanPainter extends LayerBlockOperation {
	final DisplayDriver driver;
	DefaultArcSpanPainter(DisplayDriver driver) {
		this.driver = driver;
	}
    @Override
    public void paint(DisplayDriver driver, Viewport vp, int centerX, int startOffset, int endOffset, int x, int y,
        boolean endReached, boolean startReached, boolean reversed, int mode, boolean clip, int phase) {
        DisplayDriver.drawArcSpan(driver, vp, centerX, startOffset, endOffset, x, y, endReached, startReached,
        		reversed, mode, clip, phase);
    }
}
