/*
 * A BaseKind view over bytes whose four constructors only forward an address, or source and index,
 * to BaseKind.
 */
package com.pelreRix.selroTra.bosStackE.pelreRix;

import selroTra.selroTra.ByteSource;

public class PenKind extends BaseKind {

	public PenKind(char address) {
		super(address);
	}

	public PenKind(ByteSource source, char index) {
		super(source, index);
	}

	public PenKind(ByteSource source, int index) {
		super(source, index);
	}

	public PenKind(int address) {
		super(address);
	}

	/**
	 * Values 6 and 8 recur in other kinds.
	 */
	public static final int MODE_6 = 6;
	public static final int MODE_7 = 7;
	public static final int MODE_8 = 8;
	public static final int MODE_12 = 12;
}
