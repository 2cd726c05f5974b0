package com.pelreRix.selroTra;

class LayerDrawOperation extends LayerOperation {
	final DisplayDriver layer;
	LayerDrawOperation(DisplayDriver layer) {
		this.layer = layer;
	}
    @Override
    public void paint(DisplayDriver writer, Viewport vp,
        int targetAddressOffset, int targetLineOffset, int idx, int idy, boolean transparentFlag,
        int commandId) {
        // Draws with the writer argument through the static DisplayDriver.drawEllipseSpan.
        DisplayDriver.drawEllipseSpan(writer, vp, targetAddressOffset, targetLineOffset, idx, idy,
        		transparentFlag, commandId);
    }
}
