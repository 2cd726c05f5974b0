package com.pelreRix.selroTra;

public class PenState implements DisplayFlags {
	public static final int NO_COLOR_INDEX = -1;

	public int extentX ;
	public int sourceLayer ;
	public int extent ;

	public byte flags;
	public short lastY;
	public short lastX;
	public short originX;
	public short originY;
	public boolean visible;
	public char height;
	public char width;


	public void reset() {
		
	}

	/**
	 * The first three values are stored as given. The last two are cast to char and keep only
	 * their low 16 bits, so 0x12345 becomes 0x2345. Positions restart at 0.
	 */
	public void setBounds(int startChar2, int currentAddress, int pixelStep,
			int uncompressedSize, int enabled) {
		extentX = startChar2;
		sourceLayer = currentAddress;
		extent = pixelStep;
		width = (char) uncompressedSize;
		height = (char) enabled;
		originY = 0;
		originX = 0;
		lastX = 0;
		lastY = 0;
	}

	public boolean isVisible() {
		return true;
	}

	public void clear() {
		
	}
}
