package com.pelreRix.selroTra.bosStackE.pelreRix;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.DataView;

/**
 * Common base of the kind structs. Every constructor passes its address, or source and index,
 * unchanged to DataView.
 */
public class BaseKind extends DataView {
	public static final int TYPE_0 = 0;
	public static final int TYPE_2 = 2;
	public static final int TYPE_4 = 4;
	public static final int TYPE_5 = 5;
	public static final int TYPE_6 = 6;

	public BaseKind(char address) {
		super(address);
	}

	public BaseKind(ByteSource source, char index) {
		super(source, index);
	}

	public BaseKind(ByteSource source, int index) {
		super(source, index);
	}

	public BaseKind(int address) {
		super(address);
	}
}
