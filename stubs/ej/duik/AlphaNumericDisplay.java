package ej.duik;

import java.util.Arrays;

/**
 * Stand-in for the simulator host's front-panel library: a character display. It shows a grid of
 * characters, each with a colour, and a cursor; its settings are plain fields.
 */
public class AlphaNumericDisplay extends VisualObject {

	public static final int CURSOR_HIDDEN = 0;
	public static final int CURSOR_SHOWN = 1;
	public static final int CURSOR_BLINKING = 2;

	public final int columns;
	public final int rows;
	/** Number of colours the panel can show; a panel with more than 2 is a colour panel. */
	public final int colors;
	public final boolean hasBacklight;

	/** The characters shown, by row then column. */
	public final char[][] chars;
	/** The colour of each character shown, by row then column. */
	public final int[][] cellColors;

	public int cursorX;
	public int cursorY;
	public int cursorMode;

	public int backlight;
	public boolean backlightOn;
	public int contrast;

	public AlphaNumericDisplay(int columns, int rows, int colors, boolean hasBacklight) {
		this.columns = columns;
		this.rows = rows;
		this.colors = colors;
		this.hasBacklight = hasBacklight;
		this.chars = new char[rows][columns];
		this.cellColors = new int[rows][columns];
		for (char[] row : chars) {
			Arrays.fill(row, ' ');
		}
	}

	/** @return the characters shown in a row. */
	public String line(int row) {
		return new String(chars[row]);
	}
}
