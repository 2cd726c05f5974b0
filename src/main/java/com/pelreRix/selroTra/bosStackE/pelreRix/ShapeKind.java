/*
 * A BaseKind view whose four constructors forward an address, or a source and index, unchanged to
 * BaseKind.
 */
package com.pelreRix.selroTra.bosStackE.pelreRix;

import selroTra.selroTra.ByteSource;

public class ShapeKind extends BaseKind {
	/**
	 * FLAG_6 through FLAG_8 equal PenKind's MODE_6 through MODE_8.
	 */
	public static final int FLAG_6 = 6;
	public static final int FLAG_7 = 7;
	public static final int FLAG_8 = 8;

	public ShapeKind(char address) {
		super(address);
	}

	public ShapeKind(ByteSource source, char index) {
		super(source, index);
	}

	public ShapeKind(ByteSource source, int index) {
		super(source, index);
	}

	public ShapeKind(int address) {
		super(address);
	}
}
