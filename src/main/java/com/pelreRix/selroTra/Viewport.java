package com.pelreRix.selroTra;

import selroTra.selroTra.ByteSource;

public class Viewport implements PixelConstants, DisplayFlags, com.fenreren.selroTra.Sized {

	public int offscreenId;
	public int color;
	public byte mode;
	public int brushFont;
	public int backgroundColor;

	public char width;
	public char height;

	public short clipLeft;
	public short clipTop;

	public short clipRight;
	public short clipBottom;
	public static final int NONE_VALUE = -1;
	public short dirtyTop;
	public short dirtyBottom;

	public char brushChar;
	public byte stateFlags;
	public byte spareFlags;

	public static final int FLAG_DISPLAY = 1;
	public static final int FLAG_LINKED = 2;
	public static final int FLAG_AUTO_FLUSH = 4;
	public static final int FLAG_RETURN_CONTENT = 8;
	public static final int FLAG_ELLIPSIS = 16;
	public static final int FLAG_BACKGROUND_COLOR = 32;
	public static final int FLAG_BRUSH = 64;
	protected static final int	LOW_FLAG_MASK	= 7;

	public void release() {
		// empty
	}

	@Override
	public int size() {
		// Reports the native offscreen id stored by initRectangle, not a size.
		return offscreenId;
	}

	protected boolean setDisplayRectangle(int offscreenId, int width, int height) {
		// Unlike the other setters, sets FLAG_DISPLAY, which updateRectangle requires.
		return initRectangle(offscreenId, width, height, true, false, false);
	}

	protected boolean setOffscreenRectangle(int offscreenId, int width, int height, boolean hasAlpha) {
		// Leaves FLAG_DISPLAY, FLAG_LINKED and FLAG_AUTO_FLUSH all cleared.
		return initRectangle(offscreenId, width, height, false, false, false);
	}

	/**
	 * Sets FLAG_DISPLAY, FLAG_LINKED and FLAG_AUTO_FLUSH from the given values and clears
	 * FLAG_RETURN_CONTENT, FLAG_BACKGROUND_COLOR and FLAG_BRUSH.
	 */
	protected boolean initRectangle(int offscreenId, int width, int height, boolean display, boolean linked, boolean autoFlush) {
		this.offscreenId = offscreenId;
		// The char casts keep only the low 16 bits of width and height.
		this.width = (char) width;
		this.height = (char) height;
		// The byte is rebuilt from 0, so FLAG_ELLIPSIS and the top bit (128) are cleared as well.
		this.stateFlags = BitUtil.withFlag((byte) 0, FLAG_DISPLAY, display);
		this.stateFlags = BitUtil.withFlag(this.stateFlags, FLAG_LINKED, linked);
		this.stateFlags = BitUtil.withFlag(this.stateFlags, FLAG_AUTO_FLUSH, autoFlush);
		this.stateFlags = BitUtil.withFlag(this.stateFlags, FLAG_RETURN_CONTENT, false);
		this.stateFlags = BitUtil.withFlag(this.stateFlags, FLAG_BACKGROUND_COLOR, false);
		this.stateFlags = BitUtil.withFlag(this.stateFlags, FLAG_BRUSH, false);
		this.clipLeft = 0;
		this.clipTop = 0;
		// The right and bottom clip edges are inclusive. For example, width 320 gives clipRight 319
		// and width 0 gives -1.
		this.clipRight = (short) (width - 1);
		this.clipBottom = (short) (height - 1);
		this.color = 0;
		resetDirtyRows();
		return true;
	}

	/**
	 * @return false when FLAG_DISPLAY is not set.
	 */
	protected boolean updateRectangle(int width, int height) {
		if (BitUtil.hasFlag(stateFlags, FLAG_DISPLAY) == false) {
			return false;
		}

		// The offscreen id, flags and color are kept; only the size, clip and dirty rows change.
		this.width = (char) width;
		this.height = (char) height;
		this.clipLeft = 0;
		this.clipTop = 0;
		this.clipRight = (short) (width - 1);
		this.clipBottom = (short) (height - 1);
		resetDirtyRows();
		return true;
	}

	protected boolean setRectangleFromSource(int offscreenId, ByteSource source) {
		int width, height;
		// width and height are the chars at offsets 0 and 2 of the source data.
		width = new com.pelreRix.selroTra.bosStackE.pelreRix.BaseKind(source.getAddress()).getChar(0);
		height = new com.pelreRix.selroTra.bosStackE.pelreRix.BaseKind(source.getAddress()).getChar(2);
		return initRectangle(offscreenId, width, height, false, false, false);
	}

	public void resetDirtyRows() {
		// Must run after height is set, because dirtyTop copies it.
		this.dirtyTop = (short) this.height;
		this.dirtyBottom = -1;
	}

	public void onAttach() {
	}

	public void copyTo(Viewport dest, boolean deferFlush) {
		// dest always gets FLAG_LINKED, and gets FLAG_AUTO_FLUSH only when deferFlush is false. Its
		// clip restarts at the full size.
		dest.initRectangle(this.offscreenId, this.width, this.height, BitUtil.hasFlag(this.stateFlags, FLAG_DISPLAY), true, !deferFlush);
	}

	public boolean isReady() {
		return true;
	}

	public boolean hasBackgroundColor() {
		return BitUtil.hasFlag(stateFlags, FLAG_BACKGROUND_COLOR);
	}

	public boolean hasBrush() {
		return BitUtil.hasFlag(stateFlags, FLAG_BRUSH);
	}
}
