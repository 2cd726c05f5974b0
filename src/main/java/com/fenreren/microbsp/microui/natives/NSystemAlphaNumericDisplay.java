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
	public static boolean init(int ICDNumber, int port_num) 
	{
		// Display system (single & multi).
		GraphicsPipe newDisplaySystem = null;

		// Get display objects from MicroUI.
		VisualObject[] displays = Startup.initialize().getVisualObjects(AlphaNumericDisplay.class);
		// With no displays every index is out of range, so init returns false.
		int numberOfDisplays = displays.length;
		AlphaNumericDisplay display = null;

		// Invalid display index.
		if (ICDNumber < 0 || ICDNumber >= numberOfDisplays) 
		{
			// An invalid index leaves displaySystem unchanged.
			return false;
		} 
		else 
		{
			// Current display system.
			GraphicsPipe lock = displaySystem;

			// Check reason for entry.
			if (lock == null) 
			{
				// Entered first time for creation.
				// Check single display case.
				if (numberOfDisplays == 1) {
					// Create single display system.
					display = (AlphaNumericDisplay) displays[0];
					// A single display is wrapped in a BufferManager directly, not in a
					// MultiGraphicsPipe; the range check above lets only index 0 reach this
					// branch.
					newDisplaySystem = createDisplaySystem(display, port_num);

					// Prepare and flush display 0.
					newDisplaySystem.isReady();
					// Layer 0 is flushed because the single display is always display 0.
					newDisplaySystem.freezeLayer(0);
					
				} else {
					// Create multi-display system for first registration.
					newDisplaySystem = new MultiGraphicsPipe(numberOfDisplays);
					// The multi pipe is sized for every display found, though only ICDNumber is
					// registered now. On failure displaySystem stays null, so the next call builds
					// a new pipe.
					boolean result = registerDisplay((MultiGraphicsPipe) newDisplaySystem, displays, ICDNumber, port_num);

					// Failure.
					if (result == false) {

						// Error.
						return false;
					}
				}
				
			} 
			else 
			{
				// Additional ICD registration; a single display is registered already.
				boolean result = lock instanceof MultiGraphicsPipe && registerDisplay((MultiGraphicsPipe) lock, displays, ICDNumber, port_num);

				// Failure.
				if (result == false) {

					// Error.
					return false;
				}

				// Keep the existing display system.
				newDisplaySystem = lock;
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
			result = displaySystem.getLayerState(layer);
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
			result = displaySystem.getLayerHeight(layer);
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
			result = displaySystem.isLayerVisible(layer);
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
			result = displaySystem.getLayerAlpha(layer);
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
			result = displaySystem.isLayerLocked(layer);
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
			displaySystem.setLayerOrigin(layer, level);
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
			result = displaySystem.getLayerOffset(layer);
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
			displaySystem.setLayerAlpha(layer, level);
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
			result = displaySystem.getLayerOrder(layer);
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
			displaySystem.setLayerFlag(layer, on);
		}
		// Exit critical region.
	}

	public static void setCursorPosition(int layer, int row, int column) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Commit changes.
			displaySystem.fillLayer(layer, row, column);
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
			result = displaySystem.getLayerDepth(layer);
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
			result = displaySystem.getLayerLength(layer);
		}
		// Exit critical region.

		return result;
	}

	public static void showCursor(int layer) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			displaySystem.clearLayer(layer);
		}
		// Exit critical region.
	}

	public static void hideCursor(int layer) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			displaySystem.hideLayer(layer);
		}
		// Exit critical region.
	}

	public static void blinkCursor(int layer) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			displaySystem.showLayer(layer);
		}
		// Exit critical region.
	}

	public static void clear(int layer, boolean on) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			displaySystem.setLayerLocked(layer, on);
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
			result = displaySystem.getLayerPixel(layer, position);
		}
		// Exit critical region.

		return result;
	}

	public static void setColor(int layer, int color) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			displaySystem.moveLayer(layer, color);
		}
		// Exit critical region.
	}

	/**
	 * data[offset, offset + length) is refreshed through HIL outside the lock, before the pipe
	 * reads it.
	 */
	public static void drawChars(int layer, int row, int column, char[] data, int offset, int length, boolean overwrite) 
	{
		// Tell HIL to refresh content.
		HIL.getInstance().refreshImmortalContent(data, offset, length);

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Display the bytes.
			displaySystem.drawChars(layer, row, column, data, offset, length, overwrite);
		}
		// Exit critical region.
	}

	public static void flushDisplay(int layer) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Commit changes.
			displaySystem.freezeLayer(layer);
		}
		// Exit critical region.
	}

	/**
	 * The -1 initial value is overwritten by the result of copyRegion before it is returned.
	 */
	public static int createScroll(int handle, int x_src, int y_src, int x_dest, int y_dest, int width, int height) 
	{
		int result = -1;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			result = displaySystem.copyRegion(handle, x_src, y_src, x_dest, y_dest, width, height);
		}
		// Exit critical region.

		return result;
	}

	/**
	 * @return false if starting the scroll failed
	 */
	public static boolean updateScroll(int handle, int dy, int action) 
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
					return displaySystem.isInside(handle, dy);
				case STOP_SCROLL:
					displaySystem.setLayerSize(handle, dy);
					break;
				case DELETE_SCROLL:
					displaySystem.setLayerPosition(handle, dy);
					break;
			}
		}
		// Exit critical region.

		return true;
	}

	public static void moveScrolls(int handle) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Perform movements.
			displaySystem.thawLayer(handle);
		}
		// Exit critical region.
	}

	/**
	 * Same HIL refresh as drawChars, done before locking. The result of drawCharsClipped is
	 * returned unchanged.
	 */
	public static boolean setData(int handle, int y, char[] data, int offset, int length, boolean renew, boolean reversed) 
	{
		// Refresh array.
		HIL.getInstance().refreshImmortalContent(data, offset, length);

		boolean result = true;

		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Write data.
			result = displaySystem.drawCharsClipped(handle, y, data, offset, length, renew, reversed);
		}
		// Exit critical region.

		return result;
	}

	public static void updateScrollWait(int handle, int scrollUpDown, int scrollVisibleOrHidden) 
	{
		// Enter critical region.
		synchronized (displaySystem) 
		{
			// Move the scroll.
			displaySystem.blitLayer(handle, scrollUpDown, scrollVisibleOrHidden);
		}
		// Exit critical region.
	}

	/**
	 * Creates a display system for the given display.
	 * 
	 * @return The Display System.
	 */
	private static BufferManager createDisplaySystem(AlphaNumericDisplay display, int port_num) {
		// This local shadows the static field, so creating a display system here never changes the
		// singleton.
		AlphaNumericAdapter displaySystem = null;
		
		// Create the Display System.
		displaySystem = new AlphaNumericAdapter(display);

		// Return new Display System.
		return new BufferManager(displaySystem, port_num);
	}

	/**
	 * @return true if the display system was registered, false otherwise.
	 */
	private static boolean registerDisplay(MultiGraphicsPipe displaySystem, VisualObject[] displays, int ICDNumber, int port_num)
	{
		// Create display system for device and port.
		BufferManager subDisplaySystem = createDisplaySystem((AlphaNumericDisplay) displays[ICDNumber], port_num);

		// Register with the multi-display system.
		boolean result = displaySystem.registerPipe(ICDNumber, subDisplaySystem);
		// Only a registered sub display is prepared and flushed. If registerPipe refuses it, the
		// new BufferManager is discarded.
		if (result == true) 
		{
			// Prepare and flush the new display.
			subDisplaySystem.isReady();
			// The layer flushed is the display's own index, ICDNumber.
			subDisplaySystem.freezeLayer(ICDNumber);
			return true;
		}

		// Failure.
		return false;
	}
	
} // class NSystemAlphaNumericDisplay
