package com.pelreRix.selroTra.bosStackE.pelreRix;

import selroTra.selroTra.ByteSource;

/**
 * A DataView whose constructors only forward to BaseKind. KIND_6 and KIND_8 share values
 * with constants in other kinds.
 */
public class ImageKind extends BaseKind {
	public static final int KIND_6 = 6;
	public static final int KIND_8 = 8;
	public static final int KIND_12 = 12;
	public static final int KIND_16 = 16;

	public ImageKind(char address) {
		super(address);
	}

	public ImageKind(ByteSource source, char index) {
		super(source, index);
	}

	public ImageKind(int address) {
		super(address);
	}

	public ImageKind(ByteSource source, int index) {
		super(source, index);
	}
}
