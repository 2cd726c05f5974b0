package com.fenreren.selroTra;

import selroTra.selroTra.ByteSource;

/**
 * Presents the low level graphics API.
 */
public interface GraphicsPipe {

	//----------------------------------------------------------------------
	// Utilities
	//----------------------------------------------------------------------

	/**
	 * Determines if the pipe is ready to receive commands.
	 * @return true if the pipe is operational, false otherwise
	 */
	boolean isReady();

	/**
	 * Resets the pipe.
	 */
	void reset();

	//----------------------------------------------------------------------
	// Layer API
	//----------------------------------------------------------------------

	/**
	 * Read current layer state
	 */
	int getLayerState(int layerId);

	/**
	 * Read layer height
	 * @return height
	 */
	int getLayerHeight(int layerId);

	/**
	 * Read layer visibility state
	 */
	boolean isLayerVisible(int layerId);

	/**
	 * Read layer current alpha
	 *
	 * @return alpha value
	 */
	int getLayerAlpha(int layerId);

	/**
	 * Read specified pixel value
	 *
	 * @return pixel
	 */
	int getLayerPixel(int layerId, int pixel);

	/**
	 * Sets the layer origin.
	 */
	void setLayerOrigin(int layerId, int origin);

	/**
	 * Read layer offset
	 *
	 * @return offset
	 */
	int getLayerOffset(int layerId);

	/**
	 * Read layer lock state
	 */
	boolean isLayerLocked(int layerId);

	/**
	 * Sets a layer flag
	 */
	void setLayerFlag(int layerId, boolean flag);

	/**
	 * Sets the current layer alpha
	 */
	void setLayerAlpha(int layerId, int alpha);

	/**
	 * Read layer order
	 *
	 * @return order
	 */
	int getLayerOrder(int layerId);

	/**
	 * Fills the specified area
	 */
	void fillLayer(int layerId, int area, int color);

	/**
	 * Read layer depth.
	 *
	 * @return depth
	 */
	int getLayerDepth(int layerId);

	/**
	 * Read layer length.
	 *
	 * @return length
	 */
	int getLayerLength(int layerId);

	/**
	 * Clears the specified layer.
	 */
	void clearLayer(int layerId);


	/**
	 * Hides the specified layer.
	 */
	void hideLayer(int layerId);

	/**
	 * Shows the specified layer.
	 */
	void showLayer(int layerId);

	/** Locks or un-locks the layer.
	 */
	void setLayerLocked(int layerId, boolean newLock);

	/**
	 * Moves the layer to the specified position.
	 */
	void moveLayer(int layerId, int destPosition);

	/**
	 * Draw chars.
	 */
	void drawChars(int layerId, int xstart, int ystart,
			char[] txt, int offset, int len, boolean htab);

	/**
	 * Draw chars hold in ByteSource.
	 */
	void drawBytes(int layerId, int xstart, int ystart,
			ByteSource txt, int offset, int len, boolean htab);

	/**
	 * Freezes the layer.
	 */
	void freezeLayer(int layerId);

	/**
	 * Un-freezes the layer after a call to freezeLayer.
	 */
	void thawLayer(int layerId);

	/**
	 * Copy a region.
	 */
	int copyRegion(int src, int xsource, int ysource, int xsize, int ysize, int xdest, int ydest);

	//----------------------------------------------------------------------
	// Hit testing operations
	//----------------------------------------------------------------------

	/**
	 * Tests if a point is inside the layer.
	 */
	boolean isInside(int clip, int offset);

	/**
	 * Sets the layer size.
	 */
	void setLayerSize(int layerId, int size);

	/**
	 * Sets the layer position.
	 */
	void setLayerPosition(int layerId, int position);

	/**
	 * Draw chars
	 */
	boolean drawCharsClipped(int layerId, int position, char[] txt,	int offset, int len, boolean lowerBound, boolean horizontalTab);

	/**
	 * Draw chars
	 */
	boolean drawBytesClipped(int layerId, int position, ByteSource txt,	int offset, int len, boolean lowerBound, boolean horizontalTab);

	/**
	 * Renders the specified layer.
	 */
	void blitLayer(int layerId, int i, int xsize);

}
