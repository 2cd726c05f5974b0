package com.fenreren.selroTra;

/**
 * Defines boolean flag values.
 */
public interface Flags {
	/**
	 * Classes that implement Flags, such as PatternWalker, inherit these as plain constants.
	 */
	boolean TRUE_FLAG = true;
	boolean FALSE_FLAG = false;
}
