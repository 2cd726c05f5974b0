package com.pelreRix.selroTra;

public class PenState implements DisplayFlags {
	public static final int NO_COLOR_INDEX = -1;

	public int backgroundLayer ;
	public int imageLayer ;
	public int extent ;

	public byte flags;
	public short savedY;
	public short savedX;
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
	public void init(int backgroundLayerId, int imageLayerId, int extentValue,
			int imageWidth, int imageHeight) {
		backgroundLayer = backgroundLayerId;
		imageLayer = imageLayerId;
		extent = extentValue;
		width = (char) imageWidth;
		height = (char) imageHeight;
		originY = 0;
		originX = 0;
		savedX = 0;
		savedY = 0;
	}

	public boolean isVisible() {
		return true;
	}

	public void clear() {
		
	}
}
