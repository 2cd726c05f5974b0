package com.fenreren.microbsp.microui.natives;

import com.pelreRix.bosStackC.pelreRix.pelreRix.AlphaNumericAdapter;
import com.fenreren.selroTra.BufferManager;
import com.fenreren.selroTra.GraphicsPipe;
import com.fenreren.selroTra.MultiGraphicsPipe;
import com.fenreren.hil.HIL;
import com.fenreren.microbsp.microui.Startup;

import ej.duik.AlphaNumericDisplay;
import ej.duik.VisualObject;

/**
 * Native entry points for alphanumeric displays. Every method except init locks on and calls the
 * static displaySystem, so init must have succeeded first; with the field null, synchronized
 * throws NullPointerException.
 */
public class NSystemAlphaNumericDisplay 
{

	/**
	 * Action codes for updateScroll; any other value matches no case and the call returns true.
	 */
	public static final int START_SCROLL = 0;

	public static final int STOP_SCROLL = 1;

	public static final int DELETE_SCROLL = 2;
	
	/**
	 * Display system singleton (supports single- and multi-ICD cases).
	 */
	public static GraphicsPipe displaySystem;

	/**
	 * Registers the display at the given index.
	 * 
	 * @return true if the display was registered, false otherwise.
	 */
	public static boolean init(int ICDNumber, int slotCount) 
	{
		// Display system (single & multi).
		GraphicsPipe newDisplaySystem = null;

		// Get display objects from MicroUI.
		VisualObject[] displays = Startup.initialize().getVisualObjects(AlphaNumericDisplay.class);
		// With no displays every index is out of range, so init returns false.
		int numberOfDisplays = displays.length;

		// Invalid display index.
		if (ICDNumber < 0 || ICDNumber >= numberOfDisplays) 
		{
			// An invalid index leaves displaySystem unchanged.
			return false;
		} 
		else 
		{
			// Current display system.
			GraphicsPipe currentDisplaySystem = displaySystem;

			// Check reason for entry.
			if (currentDisplaySystem == null) 
			{
				// Entered first time for creation.
				// Check single display case.
				if (numberOfDisplays == 1) {
					// Create single display system.
					// A single display is wrapped in a BufferManager directly, not in a
					// MultiGraphicsPipe; the range check above lets only index 0 reach this
					// branch.
					newDisplaySystem = createDisplaySystem((AlphaNumericDisplay) displays[0], slotCount);

					// Prepare and flush display 0.
					newDisplaySystem.prepare();
					// Layer 0 is flushed because the single display is always display 0.
					newDisplaySystem.flushDisplay(0);
					
				} else {
					// Create multi-display system for first registration.
					newDisplaySystem = new MultiGraphicsPipe(numberOfDisplays);
					// The multi pipe is sized for every display found, though only ICDNumber is
					// registered now. On failure displaySystem stays null, so the next call builds
					// a new pipe.
					boolean result = registerDisplay((MultiGraphicsPipe) newDisplaySystem, displays, ICDNumber, slotCount);

					// Failure.
					if (result == false) {

						// Error.
						return false;
					}
				}
				
			} 
			else 
			{
				// Additional ICD registration; fails if the existing system is a single display.
				boolean result = currentDisplaySystem instanceof MultiGraphicsPipe && registerDisplay((MultiGraphicsPipe) currentDisplaySystem, displays, ICDNumber, slotCount);

				// Failure.
				if (result == false) {

					// Error.
					return false;
				}

				// Keep the existing display system.
				newDisplaySystem = currentDisplaySystem;
			}

			// Update singleton.
			displaySystem = newDisplaySystem;
		}

		// Success.
		return true;
	}

	/**
	 * This accessor and every one below run under the display system lock, so they cannot
	 * interleave with drawing or scrolling from another thread.
	 */
	public static int getWidth(int layer) 
	{
		int result = -1;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Retrieve value.
			result = displaySystem.getWidth(layer);
		}
		// Exit critical region.

		return result;
	}

	public static int getHeight(int layer) 
	{
		int result = -1;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Retrieve value.
			result = displaySystem.getHeight(layer);
		}
		// Exit critical region.

		return result;
	}

	public static boolean isColor(int layer) 
	{
		boolean result = true;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Retrieve value.
			result = displaySystem.isColor(layer);
		}
		// Exit critical region.

		return result;
	}

	public static int getNumberOfColors(int layer) 
	{
		int result = 0;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Retrieve value.
			result = displaySystem.getNumberOfColors(layer);
		}
		// Exit critical region.

		return result;
	}

	public static boolean hasBacklight(int layer) 
	{
		boolean result = true;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Retrieve value.
			result = displaySystem.hasBacklight(layer);
		}
		// Exit critical region.

		return result;
	}

	public static void setContrast(int layer, int level) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Set value.
			displaySystem.setContrast(layer, level);
		}
		// Exit critical region.
	}

	public static int getContrast(int layer) 
	{
		int result = 0;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Retrieve value.
			result = displaySystem.getContrast(layer);
		}
		// Exit critical region.

		return result;
	}

	public static void setBacklight(int layer, int level) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Set value.
			displaySystem.setBacklight(layer, level);
		}
		// Exit critical region.
	}

	public static int getBacklight(int layer) 
	{
		int result = 0;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Retrieve value.
			result = displaySystem.getBacklight(layer);
		}
		// Exit critical region.

		return result;
	}

	public static void backlightOn(int layer, boolean on) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Set value.
			displaySystem.backlightOn(layer, on);
		}
		// Exit critical region.
	}

	public static void setCursorPosition(int layer, int x, int y) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Set value.
			displaySystem.setCursorPosition(layer, x, y);
		}
		// Exit critical region.
	}

	public static int getCursorPositionX(int layer) 
	{
		int result = 0;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Retrieve value.
			result = displaySystem.getCursorPositionX(layer);
		}
		// Exit critical region.

		return result;
	}

	public static int getCursorPositionY(int layer) 
	{
		int result = 0;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Retrieve value.
			result = displaySystem.getCursorPositionY(layer);
		}
		// Exit critical region.

		return result;
	}

	public static void showCursor(int layer) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			displaySystem.showCursor(layer);
		}
		// Exit critical region.
	}

	public static void hideCursor(int layer) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			displaySystem.hideCursor(layer);
		}
		// Exit critical region.
	}

	public static void blinkCursor(int layer) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			displaySystem.blinkCursor(layer);
		}
		// Exit critical region.
	}

	public static void clear(int layer, boolean flush) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			displaySystem.clear(layer, flush);
		}
		// Exit critical region.
	}

	public static int getColor(int layer, int position) 
	{
		int result = 0;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Retrieve value.
			result = displaySystem.getColor(layer, position);
		}
		// Exit critical region.

		return result;
	}

	public static void setColor(int layer, int color) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			displaySystem.setColor(layer, color);
		}
		// Exit critical region.
	}

	/**
	 * data[offset, offset + length) is refreshed through HIL outside the lock, before the pipe
	 * reads it.
	 */
	public static void drawChars(int layer, int x, int y, char[] data, int offset, int length, boolean append) 
	{
		// Tell HIL to refresh content.
		HIL.getInstance().refreshImmortalContent(data, offset, length);

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Display the characters.
			displaySystem.drawChars(layer, x, y, data, offset, length, append);
		}
		// Exit critical region.
	}

	public static void flushDisplay(int layer) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Commit changes.
			displaySystem.flushDisplay(layer);
		}
		// Exit critical region.
	}

	/**
	 * The -1 initial value is overwritten by the pipe's createScroll result before it is returned.
	 */
	public static int createScroll(int layer, int minX, int minY, int maxX, int maxY, int mode, int interval) 
	{
		int result = -1;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			result = displaySystem.createScroll(layer, minX, minY, maxX, maxY, mode, interval);
		}
		// Exit critical region.

		return result;
	}

	/**
	 * @return false if starting the scroll failed
	 */
	public static boolean updateScroll(int layer, int slot, int action) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Select action.
			switch (action) 
			{
				// Only START_SCROLL can return false. It returns from inside the lock, which Java
				// releases on return.
				case START_SCROLL:
					return displaySystem.startScroll(layer, slot);
				case STOP_SCROLL:
					displaySystem.stopScroll(layer, slot);
					break;
				case DELETE_SCROLL:
					displaySystem.deleteScroll(layer, slot);
					break;
			}
		}
		// Exit critical region.

		return true;
	}

	public static void moveScrolls(int layer) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Perform movements.
			displaySystem.moveScrolls(layer);
		}
		// Exit critical region.
	}

	/**
	 * Same HIL refresh as drawChars, done before locking. The result of the pipe's setData is
	 * returned unchanged.
	 */
	public static boolean setData(int layer, int slot, char[] data, int offset, int length, boolean replace, boolean keep) 
	{
		// Refresh array.
		HIL.getInstance().refreshImmortalContent(data, offset, length);

		boolean result = true;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Write data.
			result = displaySystem.setData(layer, slot, data, offset, length, replace, keep);
		}
		// Exit critical region.

		return result;
	}

	public static void updateScrollWait(int layer, int slot, int interval) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Set the scroll interval.
			displaySystem.updateScrollWait(layer, slot, interval);
		}
		// Exit critical region.
	}

	/**
	 * Creates a display system for the given display.
	 * 
	 * @return The Display System.
	 */
	private static BufferManager createDisplaySystem(AlphaNumericDisplay display, int slotCount) {
		// Create and return the Display System.
		return new BufferManager(new AlphaNumericAdapter(display), slotCount);
	}

	/**
	 * @return true if the display system was registered, false otherwise.
	 */
	private static boolean registerDisplay(MultiGraphicsPipe multiDisplaySystem, VisualObject[] displays, int ICDNumber, int slotCount)
	{
		// Create display system for the display at ICDNumber.
		BufferManager subDisplaySystem = createDisplaySystem((AlphaNumericDisplay) displays[ICDNumber], slotCount);

		// Register with the multi-display system.
		boolean result = multiDisplaySystem.registerPipe(ICDNumber, subDisplaySystem);
		// Only a registered sub display is prepared and flushed. If registerPipe refuses it, the
		// new BufferManager is discarded.
		if (result == true) 
		{
			// Prepare and flush the new display.
			subDisplaySystem.prepare();
			// The layer flushed is the display's own index, ICDNumber.
			subDisplaySystem.flushDisplay(ICDNumber);
			return true;
		}

		// Failure.
		return false;
	}
	
} // class NSystemAlphaNumericDisplay
