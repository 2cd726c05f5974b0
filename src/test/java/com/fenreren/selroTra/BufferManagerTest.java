/*
 * Checks BufferManager on a 6x2 display through an AlphaNumericAdapter: where the cursor lands
 * after a draw, and how scroll zones claim slots. Each manager is prepared before use, and its
 * cursor must match the widget's.
 */
package com.fenreren.selroTra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.pelreRix.bosStackC.pelreRix.pelreRix.AlphaNumericAdapter;

import ej.duik.AlphaNumericDisplay;

/** The cursor and scroll-table rules of a character display of 6x2. */
class BufferManagerTest {

	private final AlphaNumericDisplay display = new AlphaNumericDisplay(6, 2, 2, false);

	private BufferManager manager(int zones) {
		BufferManager manager = new BufferManager(new AlphaNumericAdapter(display), zones);
		manager.prepare();
		return manager;
	}

	private static String cursor(BufferManager manager) {
		return manager.getCursorPositionX(0) + "," + manager.getCursorPositionY(0);
	}

	/**
	 * Worked rows: 3 chars from column 3 end exactly at the row end and wrap to 0,1. 5 chars from
	 * column 4 overrun the row but still land at 0,1. 4 chars from 2,1 wrap past the last row to
	 * 0,0.
	 */
	@ParameterizedTest(name = "{2} chars at {0},{1} leave the cursor at {3}")
	@CsvSource(delimiter = ';', value = { "1;0;3;4,0", "3;0;3;0,1", "4;0;5;0,1", "2;1;4;0,0" })
	void anAppendingDrawAdvancesTheCursorAndWrapsAtTheRowEnd(int x, int y, int count, String after) {
		BufferManager manager = manager(0);
		manager.drawChars(0, x, y, new char[count], 0, count, true);
		assertEquals(after, cursor(manager));
		assertEquals(after, display.cursorX + "," + display.cursorY);
	}

	@Test
	void aPlainDrawLeavesTheCursorAndAFlushHomesIt() {
		BufferManager manager = manager(0);
		manager.setCursorPosition(0, 2, 1);
		// Eight chars on a six-wide row: only ABCDEF shows after the flush, and the cursor stays
		// at 2,1 until flushDisplay homes it.
		manager.drawChars(0, 0, 0, "ABCDEFGH".toCharArray(), 0, 8, false);
		assertEquals("2,1", cursor(manager));
		manager.flushDisplay(0);
		assertEquals("0,0", cursor(manager));
		assertEquals("ABCDEF", display.line(0));
	}

	@Test
	void zonesMayNotOverlapAndAManagerWithoutSlotsTakesNone() {
		BufferManager manager = manager(3);
		assertEquals(0, manager.createScroll(0, 1, 0, 3, 1, 1, 0));
		// Zone 0 holds columns 1 to 3 of rows 0 and 1, so this zone, which shares cell 3,1, is
		// refused. A manager with no slots refuses every zone, and moveScrolls and reset still run
		// on its empty table.
		assertEquals(BufferManager.NONE, manager.createScroll(0, 3, 1, 5, 1, 1, 0));
		assertEquals(2, manager.createScroll(0, 4, 0, 5, 1, 1, 0));
		BufferManager none = manager(0);
		assertEquals(BufferManager.NONE, none.createScroll(0, 0, 0, 0, 0, 1, 0));
		none.moveScrolls(0);
		none.reset();
	}
}
