package com.pelreRix.selroTra;

public class PenState implements DisplayFlags {
	public static final int NO_COLOR_INDEX = -1;

	public int originX ;
	public int originY ;
	public int extent ;

	public byte flags;
	public short lineIndex;
	public short columnIndex;
	public short scrollX;
	public short scrollY;
	public boolean dirty;
	public char endChar;
	public char startChar;


	public void reset() {
		
	}

	/**
	 * The first three values are stored as given. The last two are cast to char and keep only
	 * their low 16 bits, so 0x12345 becomes 0x2345. Scroll and index fields restart at 0.
	 */
	public void setBounds(int startChar2, int currentAddress, int pixelStep,
			int uncompressedSize, int enabled) {
		originX = startChar2;
		originY = currentAddress;
		extent = pixelStep;
		startChar = (char) uncompressedSize;
		endChar = (char) enabled;
		scrollY = 0;
		scrollX = 0;
		columnIndex = 0;
		lineIndex = 0;
	}

	public boolean isVisible() {
		return true;
	}

	public void clear() {
		
	}
}
