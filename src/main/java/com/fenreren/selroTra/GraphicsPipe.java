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
	 * Prepares the display to receive commands.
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
	 * Read display width, in characters
	 */
	int getWidth(int layerId);

	/**
	 * Read display height, in rows
	 * @return height
	 */
	int getHeight(int layerId);

	/**
	 * Tests if the display shows colours
	 */
	boolean isColor(int layerId);

	/**
	 * Read number of colours
	 *
	 * @return number of colours
	 */
	int getNumberOfColors(int layerId);

	/**
	 * Read colour of the cell at a position, counted row after row
	 *
	 * @return colour
	 */
	int getColor(int layerId, int position);

	/**
	 * Sets the contrast.
	 */
	void setContrast(int layerId, int level);

	/**
	 * Read contrast
	 *
	 * @return contrast
	 */
	int getContrast(int layerId);

	/**
	 * Tests if the display has a backlight
	 */
	boolean hasBacklight(int layerId);

	/**
	 * Turns the backlight on or off
	 */
	void backlightOn(int layerId, boolean on);

	/**
	 * Sets the backlight level
	 */
	void setBacklight(int layerId, int level);

	/**
	 * Read backlight level
	 *
	 * @return level
	 */
	int getBacklight(int layerId);

	/**
	 * Places the cursor at column x of row y
	 */
	void setCursorPosition(int layerId, int x, int y);

	/**
	 * Read cursor column.
	 *
	 * @return column
	 */
	int getCursorPositionX(int layerId);

	/**
	 * Read cursor row.
	 *
	 * @return row
	 */
	int getCursorPositionY(int layerId);

	/**
	 * Shows the cursor.
	 */
	void showCursor(int layerId);


	/**
	 * Hides the cursor.
	 */
	void hideCursor(int layerId);

	/**
	 * Makes the cursor blink.
	 */
	void blinkCursor(int layerId);

	/** Erases every character; with flush set, also flushes the display.
	 */
	void clear(int layerId, boolean flush);

	/**
	 * Sets the colour of the characters written from now on.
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
	 * Flushes the display.
	 */
	void flushDisplay(int layerId);

	//----------------------------------------------------------------------
	// Scroll zones
	//----------------------------------------------------------------------

	/**
	 * Advances every scroll zone that is due.
	 */
	void moveScrolls(int layerId);

	/**
	 * Creates a scroll zone over the rectangle, bounds included.
	 * @return the zone's slot, or -1 if none can be created
	 */
	int createScroll(int layerId, int minX, int minY, int maxX, int maxY, int mode, int interval);

	/**
	 * Starts the scroll zone.
	 */
	boolean startScroll(int layerId, int slot);

	/**
	 * Stops the scroll zone.
	 */
	void stopScroll(int layerId, int slot);

	/**
	 * Stops and releases the scroll zone.
	 */
	void deleteScroll(int layerId, int slot);

	/**
	 * Sets the characters of the scroll zone
	 */
	boolean setData(int layerId, int slot, char[] txt,	int offset, int len, boolean replace, boolean keep);

	/**
	 * Sets the characters of the scroll zone
	 */
	boolean setData(int layerId, int slot, ByteSource txt,	int offset, int len, boolean replace, boolean keep);

	/**
	 * Sets the scroll zone's interval.
	 */
	void updateScrollWait(int layerId, int slot, int interval);

}
