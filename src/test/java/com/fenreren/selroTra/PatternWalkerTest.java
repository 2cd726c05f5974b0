/*
 * Checks PatternWalker on a full 3x2 display. A zone is configured, given a pool of characters and
 * started. step() then advances it, flushes the adapter and returns both rows as row0|row1. Every
 * zone here is configured with wait 0.
 */
package com.fenreren.selroTra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.pelreRix.bosStackC.pelreRix.pelreRix.AlphaNumericAdapter;

import ej.duik.AlphaNumericDisplay;
import selroTra.selroTra.selroTra.ByteAccess;

/** The scroll modes and the pool rules of a scroll zone, on a character display of 3x2. */
class PatternWalkerTest {

	private final AlphaNumericDisplay display = new AlphaNumericDisplay(3, 2, 2, false);
	private final AlphaNumericAdapter sink = new AlphaNumericAdapter(display);
	private final PatternWalker zone = new PatternWalker(sink);

	PatternWalkerTest() {
		sink.prepare();
	}

	private void data(String text, boolean replace, boolean keep) {
		char[] chars = text.toCharArray();
		zone.setPixels(ByteAccess.wrap(chars), 0, chars.length, replace, keep);
	}

	/** @return the rows shown after one step. */
	private String step() {
		zone.advanceIfDue();
		sink.flush();
		return display.line(0) + "|" + display.line(1);
	}

	/**
	 * Eight characters on six cells; each expected value is the display after one step in that
	 * mode.
	 */
	@ParameterizedTest(name = "mode {0}")
	@CsvSource({ "1, DEF|GHA", "2, FGH|ABC", "3, CEG|DFH", "4, GAC|HBD", "5, EFG|HAB", "6, HAB|EFG",
			"7, CDE|HAB", "8, HAB|CDE", "9, ECA|DBH", "10, ACE|HBD", "11, FHB|EGA", "12, BHF|AGE" })
	void eachModeStartsWalksAndStepsItsOwnWay(int mode, String shown) {
		zone.configure(0, 0, 2, 1, mode, 0);
		data("ABCDEFGH", true, true);
		zone.start();
		assertEquals(shown, step());
	}

	@Test
	void aPoolShorterThanTheZoneIsPaddedWithBlanks() {
		zone.configure(0, 0, 2, 0, PatternWalker.MODE_CELLS_RIGHT_THEN_DOWN, 0);
		data("AB", true, true);
		zone.start();
		// The pool AB is padded with a blank to the zone's three cells, and each step moves it one
		// cell: " AB", then "B A".
		assertEquals(" AB|   ", step());
		assertEquals("B A|   ", step());
	}

	@Test
	void dataIsReplacedOrAppendedAndDataNotKeptGivesWayToTheZone() {
		zone.configure(0, 0, 2, 0, PatternWalker.MODE_LINES_UP, 0);
		data("AB", true, true);
		// false appends C to the AB already held.
		data("C", false, true);
		zone.start();
		assertEquals("ABC|   ", step());

		zone.stop();
		sink.drawBytes(0, 0, ByteAccess.wrap("XYZ".toCharArray()), 0, 3);
		zone.configure(0, 0, 2, 0, PatternWalker.MODE_LINES_UP, 0);
		// With keep false the zone shows what already stands under it, the XYZ drawn straight to
		// the adapter, not ABC.
		data("ABC", true, false);
		zone.start();
		assertEquals("XYZ|   ", step());

		zone.stop();
		zone.configure(0, 0, 2, 0, PatternWalker.MODE_LINES_UP, 0);
		// Appended after a fresh configure, Q becomes the whole pool, padded with blanks.
		data("Q", false, true);
		zone.start();
		assertEquals("Q  |   ", step());
	}
}
