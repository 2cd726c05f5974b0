package com.pelreRix.selroTra;

public abstract class LayerBlockOperation extends selroTra.selroTra.Command {
	/**
	 * All arguments reach the implementing subclass unchanged.
	 */
	public abstract void paint(DisplayDriver layer, Viewport target,
        int blockId, int frameId, int currentIdY, int provideTickXY, int lineCount, boolean firstTask, boolean lastTask,
        boolean bonusTurn, int bufferSize, boolean dontFree, int vOffset);
}
