package com.pelreRix.selroTra;

class LayerDrawOperation extends LayerOperation {
	final DisplayDriver driver;
	LayerDrawOperation(DisplayDriver driver) {
		this.driver = driver;
	}
    @Override
    public void paint(DisplayDriver driver, Viewport vp,
        int x1, int x2, int y, int mode, boolean clip,
        int phase) {
        // Draws with the driver argument, not the field, through DisplayDriver.drawEllipseSpan.
        DisplayDriver.drawEllipseSpan(driver, vp, x1, x2, y, mode,
        		clip, phase);
    }
}
