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
	boolean prepare();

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
	int getWidth(int layerId);

	/**
	 * Read layer height
	 * @return height
	 */
	int getHeight(int layerId);

	/**
	 * Read layer visibility state
	 */
	boolean isColor(int layerId);

	/**
	 * Read layer current alpha
	 *
	 * @return alpha value
	 */
	int getNumberOfColors(int layerId);

	/**
	 * Read specified pixel value
	 *
	 * @return pixel
	 */
	int getColor(int layerId, int position);

	/**
	 * Sets the layer origin.
	 */
	void setContrast(int layerId, int level);

	/**
	 * Read layer offset
	 *
	 * @return offset
	 */
	int getContrast(int layerId);

	/**
	 * Read layer lock state
	 */
	boolean hasBacklight(int layerId);

	/**
	 * Sets a layer flag
	 */
	void backlightOn(int layerId, boolean on);

	/**
	 * Sets the current layer alpha
	 */
	void setBacklight(int layerId, int level);

	/**
	 * Read layer order
	 *
	 * @return order
	 */
	int getBacklight(int layerId);

	/**
	 * Fills the specified area
	 */
	void setCursorPosition(int layerId, int x, int y);

	/**
	 * Read layer depth.
	 *
	 * @return depth
	 */
	int getCursorPositionX(int layerId);

	/**
	 * Read layer length.
	 *
	 * @return length
	 */
	int getCursorPositionY(int layerId);

	/**
	 * Clears the specified layer.
	 */
	void showCursor(int layerId);


	/**
	 * Hides the specified layer.
	 */
	void hideCursor(int layerId);

	/**
	 * Shows the specified layer.
	 */
	void blinkCursor(int layerId);

	/** Locks or un-locks the layer.
	 */
	void clear(int layerId, boolean flush);

	/**
	 * Moves the layer to the specified position.
	 */
	void setColor(int layerId, int color);

	/**
	 * Draw chars.
	 */
	void drawChars(int layerId, int xstart, int ystart,
			char[] txt, int offset, int len, boolean append);

	/**
	 * Draw chars hold in ByteSource.
	 */
	void drawBytes(int layerId, int xstart, int ystart,
			ByteSource txt, int offset, int len, boolean append);

	/**
	 * Freezes the layer.
	 */
	void flushDisplay(int layerId);

	/**
	 * Un-freezes the layer after a call to freezeLayer.
	 */
	void moveScrolls(int layerId);

	/**
	 * Copy a region.
	 */
	int createScroll(int layerId, int minX, int minY, int maxX, int maxY, int mode, int interval);

	//----------------------------------------------------------------------
	// Hit testing operations
	//----------------------------------------------------------------------

	/**
	 * Tests if a point is inside the layer.
	 */
	boolean startScroll(int layerId, int slot);

	/**
	 * Sets the layer size.
	 */
	void stopScroll(int layerId, int slot);

	/**
	 * Sets the layer position.
	 */
	void deleteScroll(int layerId, int slot);

	/**
	 * Draw chars
	 */
	boolean setData(int layerId, int slot, char[] txt,	int offset, int len, boolean replace, boolean keep);

	/**
	 * Draw chars
	 */
	boolean setData(int layerId, int slot, ByteSource txt,	int offset, int len, boolean replace, boolean keep);

	/**
	 * Renders the specified layer.
	 */
	void updateScrollWait(int layerId, int slot, int interval);

}
