package com.platform.output.text.device;

import selroTra.selroTra.ByteSource;

/**
 * A character display as the text buffers and scroll zones see it: a grid of 16-bit cells, a
 * cursor and the panel's settings.
 */
public interface PixelSink {

	/** Blanks the grid and homes the cursor. */
	void prepare();

	/** Same as {@link #prepare()}. */
	void reset();

	/** @return the number of columns. */
	int getWidth();

	/** @return the number of rows. */
	int getHeight();

	/** Shows the cursor. */
	void showCursor();

	/** Hides the cursor. */
	void hideCursor();

	/** Makes the cursor blink. */
	void blinkCursor();

	/** @return the backlight level. */
	int getBacklight();

	/** @return the contrast. */
	int getContrast();

	/** @return whether the panel has a backlight. */
	boolean hasBacklight();

	/** @return whether the panel shows colours. */
	boolean isColor();

	/** @return the number of colours. */
	int getNumberOfColors();

	/** @return the colour of the cell at a position, counted row after row. */
	int getColor(int position);

	/** Sets the colour of the cells written from now on. */
	void setColor(int color);

	/** Sets the backlight level. */
	void setBacklight(int level);

	/** Sets the contrast. */
	void setContrast(int level);

	/** Turns the backlight on or off. */
	void backlightOn(boolean on);

	/** Erases every character. */
	void clear();

	/** Writes {@code count} characters of {@code source}, from character index {@code start}, at column x of row y. */
	void drawBytes(int x, int y, ByteSource source, int start, int count);

	/** Shows what was written. */
	void flush();

	/** Places the cursor at column x of row y. */
	void setCursorPosition(int x, int y);

	/** @return the cell value of an empty cell. */
	int getBackgroundPixel();

	/** Writes a cell value at column x of row y. */
	void setPixel(int x, int y, int value);

	/** Copies the {@code count} cells of the area, row after row, as 16-bit values into {@code destination}. */
	void readArea(ByteSource destination, int count, int minX, int minY, int maxX, int maxY);
}
