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
	private final char[][] chars;
	private final int[][] colors;
	/** The colour given to the characters written from now on. */
	private int color;

	public AlphaNumericAdapter(AlphaNumericDisplay display) {
		this.display = display;
		this.chars = new char[display.rows][display.columns];
		this.colors = new int[display.rows][display.columns];
	}

	@Override
	public void prepare() {
		unlock();
		moveTo(0, 0);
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
	public void clear() {
		display.cursorMode = AlphaNumericDisplay.CURSOR_SHOWN;
	}

	@Override
	public void hide() {
		display.cursorMode = AlphaNumericDisplay.CURSOR_HIDDEN;
	}

	@Override
	public void show() {
		display.cursorMode = AlphaNumericDisplay.CURSOR_BLINKING;
	}

	@Override
	public int getOrder() {
		return display.backlight;
	}

	@Override
	public int getOffset() {
		return display.contrast;
	}

	@Override
	public boolean isLocked() {
		return display.hasBacklight;
	}

	@Override
	public boolean isVisible() {
		return display.colors > 2;
	}

	@Override
	public int getStride() {
		return display.colors;
	}

	@Override
	public int getPixel(int position) {
		return colors[position / display.columns][position % display.columns];
	}

	@Override
	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public void setAlpha(int value) {
		display.backlight = value;
	}

	@Override
	public void setOrigin(int value) {
		display.contrast = value;
	}

	@Override
	public void setFlag(boolean on) {
		display.backlightOn = on;
	}

	@Override
	public void unlock() {
		for (char[] row : chars) {
			Arrays.fill(row, BLANK);
		}
	}

	/** Characters past the end of the row are dropped. */
	@Override
	public void drawBytes(int x, int y, ByteSource source, int start, int count) {
		int end = Math.min(x + count, display.columns);
		for (int column = x; column < end; column++) {
			setPixel(column, y, source.readChar(source.getAddress() + ((start + column - x) << 1)));
		}
	}

	@Override
	public void flush() {
		for (int row = 0; row < display.rows; row++) {
			System.arraycopy(chars[row], 0, display.chars[row], 0, display.columns);
			System.arraycopy(colors[row], 0, display.cellColors[row], 0, display.columns);
		}
	}

	@Override
	public void moveTo(int x, int y) {
		display.cursorX = x;
		display.cursorY = y;
	}

	@Override
	public int getBackgroundColor() {
		return BLANK;
	}

	@Override
	public void setPixel(int x, int y, int value) {
		chars[y][x] = (char) value;
		colors[y][x] = color;
	}

	@Override
	public void readArea(ByteSource destination, int count, int minX, int minY, int maxX, int maxY) {
		int i = 0;
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX && i < count; x++, i++) {
				destination.writeChar(destination.getAddress() + (i << 1), chars[y][x]);
			}
		}
	}
}
