package com.pelreRix.selroTra;

import selroTra.selroTra.ByteSource;

public class Viewport implements PixelConstants, DisplayFlags, com.fenreren.selroTra.Sized {

	public int originX;
	public int color;
	public byte mode;
	public int pixelCount;
	public int pixelOffset;

	public char startX;
	public char startY;

	public short offsetX;
	public short offsetY;

	public short endX;
	public short endY;
	public static final int NONE_VALUE = -1;
	public short lastY;
	public short lastX;

	public char cursor;
	public byte stateFlags;
	public byte spareFlags;

	public static final int FLAG_BIT0 = 1;
	public static final int FLAG_BIT1 = 2;
	public static final int FLAG_BIT2 = 4;
	public static final int FLAG_BIT3 = 8;
	public static final int FLAG_BIT4 = 16;
	public static final int FLAG_BIT5 = 32;
	public static final int FLAG_BIT6 = 64;
	protected static final int	LOW_FLAG_MASK	= 7;

	public void prepare() {
		// empty
	}

	@Override
	public int size() {
		// Reports the width stored by initRectangle.
		return originX;
	}

	protected boolean setRectangle(int width, int x, int y) {
		// FLAG_ENABLED is true, so this is the only setter that leaves bit 0 set and lets
		// updateRectangle work.
		return initRectangle(width, x, y, FLAG_ENABLED, false, false);
	}

	protected boolean setRectangleWithFlag(int width, int x, int y, boolean flag) {
		// Leaves bits 0, 1 and 2 all cleared.
		return initRectangle(width, x, y, false, false, false);
	}

	/**
	 * Sets bits 0, 1 and 2 of the state flags from the given values and clears bits 3, 5 and 6.
	 */
	protected boolean initRectangle(int width, int x, int y, boolean bit0, boolean bit1, boolean bit2) {
		this.originX = width;
		// The char casts keep only the low 16 bits of x and y.
		this.startX = (char) x;
		this.startY = (char) y;
		// The byte is rebuilt from 0, so bits 4 and 7 end up cleared as well.
		this.stateFlags = BitUtil.withFlag((byte) 0, FLAG_BIT0, bit0);
		this.stateFlags = BitUtil.withFlag(this.stateFlags, FLAG_BIT1, bit1);
		this.stateFlags = BitUtil.withFlag(this.stateFlags, FLAG_BIT2, bit2);
		this.stateFlags = BitUtil.withFlag(this.stateFlags, FLAG_BIT3, false);
		this.stateFlags = BitUtil.withFlag(this.stateFlags, FLAG_BIT5, false);
		this.stateFlags = BitUtil.withFlag(this.stateFlags, FLAG_BIT6, false);
		this.offsetX = (short) 0;
		this.offsetY = (short) 0;
		// The end is one before the start. For example, x = 320 gives endX 319 and x = 0 gives -1.
		this.endX = (short) (x - 1);
		this.endY = (short) (y - 1);
		this.color = 0;
		computeBounds();
		return true;
	}

	/**
	 * @return false when bit 0 of the state flags is not set.
	 */
	protected boolean updateRectangle(int x, int y) {
		if (BitUtil.hasFlag(stateFlags, FLAG_BIT0) == false) {
			return false;
		}

		// Width, flags and color are kept; only the rectangle and offsets change.
		this.startX = (char) x;
		this.startY = (char) y;
		this.offsetX = (short) 0;
		this.offsetY = (short) 0;
		this.endX = (short) (x - 1);
		this.endY = (short) (y - 1);
		computeBounds();
		return true;
	}

	protected boolean setRectangleFromSource(int width, ByteSource source) {
		int x, y;
		// x and y come from positions 0 and 2 of the source data.
		x = new com.pelreRix.selroTra.bosStackE.pelreRix.BaseKind(source.getAddress()).getChar(0);
		y = new com.pelreRix.selroTra.bosStackE.pelreRix.BaseKind(source.getAddress()).getChar(2);
		return initRectangle(width, x, y, false, false, false);
	}

	public void computeBounds() {
		// Must run after startY is set, because lastY copies it.
		this.lastY = (short) this.startY;
		this.lastX = -1;
	}

	public void onAttach() {
	}

	public void copyTo(Viewport dest, boolean update) {
		// dest always gets bit 1 set, and gets bit 2 set only when update is false. Its offsets
		// restart at 0.
		dest.initRectangle(this.originX, this.startX, this.startY, BitUtil.hasFlag(this.stateFlags, FLAG_BIT0), true, !update);
	}

	public boolean isReady() {
		return true;
	}

	public boolean isFocused() {
		return BitUtil.hasFlag(stateFlags, FLAG_BIT5);
	}

	public boolean isHidden() {
		return BitUtil.hasFlag(stateFlags, FLAG_BIT6);
	}
}
