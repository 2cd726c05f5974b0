package com.fenreren.microui.layers;

import com.fenreren.selroTra.DisplaySystem;
import com.fenreren.selroTra.LcdSystem;

/**
 * Provides access to the display layers.
 */
public class NLayers
{

	/**
	 * Prepares the flush contexts.
	 */
	public static void prepareFlushMode (int layer, boolean layersMode)
	{
		// The lock only guards the call below if getDisplaySystem returns the same object on both
		// calls.
		synchronized (getDisplaySystem())
		{
			getDisplaySystem().prepareFlushMode (layer, layersMode);
		}
	}

	/**
	 * Sets the background color mode of the layers.
	 */
	public static void setBackgroundColor (int layer, int color)
	{
		synchronized (getDisplaySystem())
		{
			getDisplaySystem().setLayerBackgroundColor (layer, color);
		}
	}

	/**
	 * Sets the layer parameters.
	 */
	public static boolean setLayer (int layer, int offscreen, int y, int width, int height, int bufferX, int bufferY, int bufferW, int bufferH, int mode, int currentBuffer)
	{
		synchronized (getDisplaySystem())
		{
			// The lock is released on return, so another thread may change the layer before the
			// caller reads the result.
			return getDisplaySystem().setLayer (layer, offscreen, y, width, height, bufferX, bufferY, bufferW, bufferH, mode, currentBuffer);
		}
	}

	/**
	 * Flushes the layer displayed pixels.
	 */
	public static void layersFlush (int layer)
	{
		synchronized (getDisplaySystem())
		{
			getDisplaySystem().layersFlush (layer);
		}
	}

	/**
	 * Returns the display system, which also serves as the lock for all layer operations.
	 */
	private static DisplaySystem getDisplaySystem()
	{
		// All four layer methods synchronize on this object.
		return LcdSystem.getDisplaySystem();
	}
}
