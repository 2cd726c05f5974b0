package com.pelreRix.selroTra.selroTra;

import com.pelreRix.selroTra.selroTra.Bounded;

public interface ColorLookup extends Bounded {
	
	int TABLE_BITS	= 3;
	/**
	 * Eight levels, indexed in ColorUtils.lookup by the top three bits of an 8-bit alpha.
	 */
	int LEVEL_COUNT	= 1 << TABLE_BITS;

	void	init(boolean table, int c0, int c1);
	int		lookup(boolean table, int c0, int c1, int a);
}
