/*
 * Serves a host character display as a PixelSink. Characters and their colours go into back
 * buffers sized rows by columns when the adapter is built. flush copies those buffers into the
 * display's own arrays. Cursor, backlight and contrast calls write display fields directly.
 * Positions are cell coordinates, with x as the column and y as the row.
 */
package com.pelreRix.bosStackC.pelreRix.pelreRix;

import java.util.Arrays;

import selroTra.selroTra.ByteSource;

import com.platform.output.text.device.PixelSink;

import ej.duik.AlphaNumericDisplay;

/**
 * The PixelSink over a character display of the host. Characters are written, with the current
 * colour, into a back buffer that flush shows on the display; cursor, backlight and contrast go to
 * the display at once.
 */
public class AlphaNumericAdapter implements PixelSink {

	private static final char BLANK = ' ';

	private final AlphaNumericDisplay display;
	/**
	 * Back buffers hold the characters and, per cell, the colour that was current when each
	 * character was written.
	 */
	private final char[][] chars;
	private final int[][] cellColors;
	/** The colour given to the characters written from now on. */
	private int color;

	public AlphaNumericAdapter(AlphaNumericDisplay display) {
		this.display = display;
		this.chars = new char[display.rows][display.columns];
		this.cellColors = new int[display.rows][display.columns];
	}

	@Override
	public void prepare() {
		// Only characters are blanked; cell colours keep their old values, and nothing reaches the
		// display until flush.
		clear();
		setCursorPosition(0, 0);
	}

	@Override
	public void reset() {
		prepare();
	}

	@Override
	public int getWidth() {
		return display.columns;
	}

	@Override
	public int getHeight() {
		return display.rows;
	}

	@Override
	public void showCursor() {
		display.cursorMode = AlphaNumericDisplay.CURSOR_SHOWN;
	}

	@Override
	public void hideCursor() {
		display.cursorMode = AlphaNumericDisplay.CURSOR_HIDDEN;
	}

	@Override
	public void blinkCursor() {
		display.cursorMode = AlphaNumericDisplay.CURSOR_BLINKING;
	}

	@Override
	public int getBacklight() {
		return display.backlight;
	}

	@Override
	public int getContrast() {
		return display.contrast;
	}

	@Override
	public boolean hasBacklight() {
		return display.hasBacklight;
	}

	@Override
	public boolean isColor() {
		return display.colors > 2;
	}

	@Override
	public int getNumberOfColors() {
		return display.colors;
	}

	@Override
	public int getColor(int position) {
		// Positions run row by row: with 16 columns, position 18 is row 1, column 2; the colour
		// comes from the back buffer, not from the display.
		return cellColors[position / display.columns][position % display.columns];
	}

	@Override
	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public void setBacklight(int level) {
		display.backlight = level;
	}

	@Override
	public void setContrast(int level) {
		display.contrast = level;
	}

	@Override
	public void backlightOn(boolean on) {
		display.backlightOn = on;
	}

	@Override
	public void clear() {
		for (char[] row : chars) {
			Arrays.fill(row, BLANK);
		}
	}

	/** Characters past the end of the row are dropped. */
	@Override
	public void drawBytes(int x, int y, ByteSource source, int start, int count) {
		// With 16 columns, x=10 and count=12 write columns 10 to 15; each character is a 2-byte
		// unit read from index start onward.
		int end = Math.min(x + count, display.columns);
		for (int column = x; column < end; column++) {
			setPixel(column, y, source.readChar(source.getAddress() + ((start + column - x) << 1)));
		}
	}

	@Override
	public void flush() {
		for (int row = 0; row < display.rows; row++) {
			// Both back buffers are copied, so colours become visible together with their
			// characters.
			System.arraycopy(chars[row], 0, display.chars[row], 0, display.columns);
			System.arraycopy(cellColors[row], 0, display.cellColors[row], 0, display.columns);
		}
	}

	@Override
	public void setCursorPosition(int x, int y) {
		display.cursorX = x;
		display.cursorY = y;
	}

	@Override
	public int getBackgroundPixel() {
		// The background value is the space character's code, the same one that clear fills.
		return BLANK;
	}

	@Override
	public void setPixel(int x, int y, int value) {
		chars[y][x] = (char) value;
		cellColors[y][x] = color;
	}

	@Override
	public void readArea(ByteSource destination, int count, int minX, int minY, int maxX, int maxY) {
		int i = 0;
		for (int y = minY; y <= maxY; y++) {
			// The area is read row by row and stops after count characters: columns 0..3 over rows
			// 0..1 with count 5 give all of row 0 and one char of row 1, each stored 2 bytes
			// apart.
			for (int x = minX; x <= maxX && i < count; x++, i++) {
				destination.writeChar(destination.getAddress() + (i << 1), chars[y][x]);
			}
		}
	}
}
