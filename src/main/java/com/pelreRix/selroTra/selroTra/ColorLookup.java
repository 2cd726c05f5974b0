/*
 * Declares an eight-level blend table: init prepares the levels and lookup returns a blended
 * color.
 */
package com.pelreRix.selroTra.selroTra;

public interface ColorLookup extends Bounded {
	
	int TABLE_BITS	= 3;
	int LEVEL_COUNT	= 1 << TABLE_BITS;

	void	init(boolean useLookup, int under, int over);
	int		lookup(boolean useLookup, int under, int over, int alpha);
}
