/*
 * Holds the byte codes 0, 1 and -1 for a sign.
 */
package com.pelreRix.selroTra.bosStackE.pelreRix;

public class Sign {
	public static final byte SIGN_ZERO = 0;
	public static final byte SIGN_POSITIVE = 1;
	public static final byte SIGN_NEGATIVE = -1;
}
