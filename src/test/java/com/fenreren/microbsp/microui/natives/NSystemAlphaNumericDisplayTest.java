/*
 * Checks the character-display natives on widgets of the one shared device panel, in a fixed
 * order: FIRST alone, then FIRST and SECOND, because a widget once added stays for the rest of the
 * JVM. Each test nulls the static displaySystem before calling init, because init refuses a
 * display that is already registered. Index 1 is SECOND, and drawing there leaves FIRST blank.
 */
package com.fenreren.microbsp.microui.natives;

import static com.fenreren.microbsp.microui.natives.NSystemAlphaNumericDisplay.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fenreren.selroTra.BufferManager;
import com.fenreren.selroTra.MultiGraphicsPipe;

import ej.duik.AlphaNumericDisplay;
import ej.duik.Device;

/**
 * The character display natives, on the one front panel of the JVM: it first has one display,
 * then two (the device cannot drop a widget, hence the order).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NSystemAlphaNumericDisplayTest {

	/**
	 * Test 3 reads this one back as 8x1, 2 colours, no colour and no backlight, and SECOND as 6x2,
	 * 16 colours, colour and backlight.
	 */
	private static final AlphaNumericDisplay FIRST = new AlphaNumericDisplay(8, 1, 2, false);
	private static final AlphaNumericDisplay SECOND = new AlphaNumericDisplay(6, 2, 16, true);

	private static int displays() {
		return Device.getDevice().getVisualObjects(AlphaNumericDisplay.class).length;
	}

	/** Puts the first, then the second display on the panel, until it has count of them. */
	private static void panelWith(int count) {
		if (displays() < 1) {
			Device.getDevice().add(FIRST);
		}
		if (count > 1 && displays() < 2) {
			Device.getDevice().add(SECOND);
		}
	}

	/** Registers both displays afresh, with 2 scroll zones each. */
	private static void twoDisplays() {
		panelWith(2);
		// Without this reset, the init calls below would return false for displays registered by
		// an earlier test.
		displaySystem = null;
		assertTrue(init(0, 2));
		assertTrue(init(1, 2));
	}

	private static char[] chars(String s) {
		return s.toCharArray();
	}

	@Test
	@Order(1)
	void initRegistersTheOnlyDisplay() {
		assumeTrue(displays() <= 1, "the panel has two displays already");
		panelWith(1);
		displaySystem = null;
		// A mark left in the widget beforehand: the blank line after init shows that init clears
		// it.
		FIRST.chars[0][3] = '#';

		// With one widget, index 1 is refused and displaySystem stays null; index 0 then gets a
		// BufferManager.
		assertFalse(init(1, 2));
		assertNull(displaySystem);
		assertTrue(init(0, 2));
		assertInstanceOf(BufferManager.class, displaySystem);
		assertEquals("        ", FIRST.line(0));
		assertEquals(8, getWidth(0));
		assertFalse(init(0, 2));
	}

	@Test
	@Order(2)
	void initRegistersEachDisplayOfAPanelWithTwo() {
		panelWith(2);
		displaySystem = null;

		// With two widgets the system is a MultiGraphicsPipe, even when index 1 is registered
		// first; index 2 is past the panel and is refused.
		assertTrue(init(1, 1));
		assertInstanceOf(MultiGraphicsPipe.class, displaySystem);
		assertFalse(init(1, 1));
		assertTrue(init(0, 1));
		assertFalse(init(2, 1));

		drawChars(1, 0, 1, chars("AB"), 0, 2, true);
		assertEquals("AB    ", SECOND.line(1));
		assertEquals("        ", FIRST.line(0));
	}

	@Test
	@Order(3)
	void characteristicsContrastAndBacklight() {
		twoDisplays();
		assertEquals(8, getWidth(0));
		assertEquals(1, getHeight(0));
		assertFalse(isColor(0));
		assertEquals(2, getNumberOfColors(0));
		assertFalse(hasBacklight(0));
		assertEquals(6, getWidth(1));
		assertEquals(2, getHeight(1));
		assertTrue(isColor(1));
		assertEquals(16, getNumberOfColors(1));
		assertTrue(hasBacklight(1));

		setContrast(1, 40);
		setBacklight(1, 70);
		backlightOn(1, true);
		assertEquals(40, getContrast(1));
		assertEquals(70, getBacklight(1));
		assertTrue(SECOND.backlightOn);
		assertEquals(40, SECOND.contrast);
	}

	@Test
	@Order(4)
	void cursorMovesShowsBlinksAndHides() {
		twoDisplays();
		setCursorPosition(1, 4, 1);
		assertEquals(4, getCursorPositionX(1));
		assertEquals(1, getCursorPositionY(1));
		assertEquals(4, SECOND.cursorX);
		assertEquals(1, SECOND.cursorY);

		showCursor(1);
		assertEquals(AlphaNumericDisplay.CURSOR_SHOWN, SECOND.cursorMode);
		blinkCursor(1);
		assertEquals(AlphaNumericDisplay.CURSOR_BLINKING, SECOND.cursorMode);
		hideCursor(1);
		assertEquals(AlphaNumericDisplay.CURSOR_HIDDEN, SECOND.cursorMode);
	}

	@Test
	@Order(5)
	void textIsDrawnInColourShownAndCleared() {
		twoDisplays();
		// Offset 1 and count 5 take HELLO out of the array, placed from column 1. A draw with
		// false reaches the widget only on flushDisplay; one with true shows at once.
		drawChars(1, 1, 0, chars("xHELLOx"), 1, 5, false);
		assertEquals("      ", SECOND.line(0));
		flushDisplay(1);
		assertEquals(" HELLO", SECOND.line(0));

		setColor(1, 0xFF0000);
		drawChars(1, 0, 1, chars("AB"), 0, 2, true);
		assertEquals("AB    ", SECOND.line(1));
		assertEquals(2, getCursorPositionX(1));
		assertEquals(1, getCursorPositionY(1));
		// Cells count row by row, 6 to a row: cell 6 is the red A at row 1, column 0, and cell 1
		// holds the H drawn before setColor.
		assertEquals(0xFF0000, getColor(1, 6));
		assertEquals(0, getColor(1, 1));
		assertEquals(0xFF0000, SECOND.cellColors[1][1]);

		// With false the widget's rows stay as they were; with true both rows go blank.
		clear(1, false);
		assertEquals(" HELLO", SECOND.line(0));
		clear(1, true);
		assertEquals("      ", SECOND.line(0));
		assertEquals("      ", SECOND.line(1));
	}

	@Test
	@Order(6)
	void scrollZonesLiveStepAndDie() {
		twoDisplays();
		// Row 0, columns 0 to 5. With the long wait, no step follows the first one until
		// updateScrollWait sets the wait to 0.
		int zone = createScroll(1, 0, 0, 5, 0, 1, 3_600_000);
		assertTrue(zone >= 0);
		assertTrue(setData(1, zone, chars("ABCDEFGHIJKL"), 0, 12, true, true));
		assertTrue(updateScroll(1, zone, START_SCROLL));

		moveScrolls(1);
		// Twelve characters on six cells: the first step shows GHIJKL, and the next wraps back to
		// ABCDEF.
		assertEquals("GHIJKL", SECOND.line(0));
		moveScrolls(1);
		assertEquals("GHIJKL", SECOND.line(0));
		updateScrollWait(1, zone, 0);
		moveScrolls(1);
		assertEquals("ABCDEF", SECOND.line(0));

		// A stopped zone stops stepping but keeps its slot. A zone on row 1 still fits, a third
		// zone gets -1, and deleting the first zone hands its index back.
		assertTrue(updateScroll(1, zone, STOP_SCROLL));
		moveScrolls(1);
		assertEquals("ABCDEF", SECOND.line(0));
		assertTrue(createScroll(1, 0, 1, 5, 1, 5, 0) >= 0);
		assertEquals(-1, createScroll(1, 0, 0, 5, 0, 5, 0));

		assertTrue(updateScroll(1, zone, DELETE_SCROLL));
		assertEquals(zone, createScroll(1, 0, 0, 5, 0, 5, 0));
	}
}
