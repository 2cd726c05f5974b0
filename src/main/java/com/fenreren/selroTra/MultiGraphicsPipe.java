package com.fenreren.selroTra;

import selroTra.selroTra.ByteSource;

/**
 * Graphics pipe that forwards each call to the pipe registered for the given layer.
 */
public class MultiGraphicsPipe extends GraphicsPipeBase {

	/** The layer pipes
	 */
	public BufferManager[] pipes;

	/** Builds an empty multi graphics pipe.
	 * @param length determines how many layers this pipe can contain
	 */
	public MultiGraphicsPipe(int length) {
		// Slots start as null. Forwarding methods index pipes[layerId] with no check, so an
		// unregistered id throws NullPointerException and an out-of-range id throws
		// ArrayIndexOutOfBoundsException. isReady and reset come from the base class and never
		// reach the registered pipes.
		this.pipes= new BufferManager[length];
	}

	/** Registers a new pipe for a layer.
	 * @param id layer identifier
	 * @param lgp pipe to register for this layer. it cannot be registered twice
	 * @return false if the specified id is out of range or if a pipe is already registered at this position
	 */
	public boolean registerPipe(int id, BufferManager lgp) {
		// This range check exists only here. Because pipes is public, slots written directly skip
		// it.
		if(id >= 0 && id < this.pipes.length) {
			// The first registration wins. Registering null returns true but leaves the slot
			// empty, so a later registration still succeeds.
			if(this.pipes[id] == null) {
				this.pipes[id]= lgp;
				return true;
			}
		}
		return false;
	}

	/**
	 * Each call passes the same global layerId to the pipe that owns it.
	 */
	public void setLayerLocked(int layerId, boolean newLock) {
		this.pipes[layerId].setLayerLocked(layerId, newLock);
	}

	public void showLayer(int layerId) {
		this.pipes[layerId].showLayer(layerId);
	}

	public void drawChars(int layerId, int xstart, int ystart,
			char[] txt, int offset, int len, boolean htab) {
		this.pipes[layerId].drawChars(layerId, xstart, ystart, txt, offset, len, htab);
	}


	public void drawBytes(int layerId, int xstart, int ystart,
			ByteSource txt, int offset, int len, boolean htab) {
		this.pipes[layerId].drawBytes(layerId, xstart, ystart, txt, offset, len, htab);
	}

	public int getLayerOrder(int layerId) {
		return this.pipes[layerId].getLayerOrder(layerId);
	}

	public int getLayerOffset(int layerId) {
		return this.pipes[layerId].getLayerOffset(layerId);
	}

	public int getLayerHeight(int layerId) {
		return this.pipes[layerId].getLayerHeight(layerId);
	}

	public int getLayerAlpha(int layerId) {
		return this.pipes[layerId].getLayerAlpha(layerId);
	}

	public int getLayerPixel(int layerId, int pixel) {
		return this.pipes[layerId].getLayerPixel(layerId, pixel);
	}

	public int getLayerState(int layerId) {
		return this.pipes[layerId].getLayerState(layerId);
	}

	public boolean isLayerLocked(int layerId) {
		return this.pipes[layerId].isLayerLocked(layerId);
	}

	public void hideLayer(int layerId) {
		this.pipes[layerId].hideLayer(layerId);
	}

	public boolean isLayerVisible(int layerId) {
		return this.pipes[layerId].isLayerVisible(layerId);
	}

	public void thawLayer(int layerId) {
		this.pipes[layerId].thawLayer(layerId);
	}
	
	public void setLayerPosition(int layerId, int position) {
		this.pipes[layerId].setLayerPosition(layerId, position);
	}

	public void setLayerAlpha(int layerId, int alpha) {
		this.pipes[layerId].setLayerAlpha(layerId, alpha);
	}

	public void moveLayer(int layerId, int destPosition) {
		this.pipes[layerId].moveLayer(layerId, destPosition);
	}

	public void setLayerOrigin(int layerId, int origin) {
		this.pipes[layerId].setLayerOrigin(layerId, origin);
	}

	public void fillLayer(int layerId, int area, int color) {
		this.pipes[layerId].fillLayer(layerId, area, color);
	}

	public int getLayerDepth(int layerId) {
		return this.pipes[layerId].getLayerDepth(layerId);
	}

	public int getLayerLength(int layerId) {
		return this.pipes[layerId].getLayerLength(layerId);
	}

	public int copyRegion(int src, int xsource, int ysource, int xsize, int ysize, int xdest, int ydest) {
		// Routed by the source layer only; the destination coordinates go to that same pipe.
		return this.pipes[src].copyRegion(src,xsource, ysource,xsize,ysize, xdest, ydest);
	}

	public boolean drawCharsClipped(int layerId, int position, char[] txt,	int offset, int len,
			boolean lowerBound, boolean horizontalTab) {
		return this.pipes[layerId].drawCharsClipped(layerId, position, txt, offset, len, lowerBound, horizontalTab);
	}

	public boolean drawBytesClipped(int layerId, int position, ByteSource txt, int offset, int len,
			boolean lowerBound, boolean horizontalTab) {
		return this.pipes[layerId].drawBytesClipped(layerId, position, txt, offset, len, lowerBound, horizontalTab);
	}

	public void blitLayer(int layerId, int i, int xsize) {
		this.pipes[layerId].blitLayer(layerId, i, xsize);
	}

	/**
	 * Clears the specified layer.
	 */
	public void clearLayer(int layerId) {
		this.pipes[layerId].clearLayer(layerId);
	}

	/**
	 * Tests if a point is inside the layer.
	 */
	public boolean isInside(int clip, int offset) {
		// The clip argument is used as the layer index.
		return this.pipes[clip].isInside(clip, offset);
	}

	/**
	 * Sets the layer size.
	 */
	public void setLayerSize(int layerId, int size) {
		this.pipes[layerId].setLayerSize(layerId, size);
	}

	/**
	 * Sets the layer flag.
	 */
	public void setLayerFlag(int layerId, boolean c) {
		this.pipes[layerId].setLayerFlag(layerId, c);
	}

	public void freezeLayer(int layerId) {
		this.pipes[layerId].freezeLayer(layerId);
	}

}
