package com.fenreren.microbsp.microui.natives;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.selroTra.ByteAccess;
import selroTra.bosStackC.ValueCell;

import com.pelreRix.selroTra.PixelConstants;
import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.LayeredDrawer;
import com.pelreRix.selroTra.pelreRix.MaskLayer;
import com.pelreRix.bosStackC.DisplayAdapter;
import com.pelreRix.bosStackC.DisplayLibrary;
import com.fenreren.selroTra.DisplaySystem;
import com.fenreren.selroTra.LcdSystem;
import com.fenreren.hil.HIL;
import com.fenreren.microbsp.microui.LCDSystem;
import com.fenreren.microbsp.microui.Properties;
import com.fenreren.microbsp.microui.Startup;
import com.fenreren.microbsp.microui.Tools;

/**
 * Natives that forward to the LcdSystem display system. Each call runs under that object's lock,
 * so drawing, queries and decoding from different threads are serialized.
 */
public class NSystemDisplay implements PixelConstants 
{
	/**
	 * Marker for images loaded from the static image list.
	 */
	public static final int IMAGE_INTERNAL = 0xFFFFFFFF;

	/**
	 * Create display system and get the id for 1st graphics context
	 * @return the graphics context id or -1
	 */
	public static int initAndGetNextGraphicsContextId(int contextID) 
	{
		// Singleton not created?
		if (getDisplaySystem() == null)
		{
			// Initialize UI server.
			Startup.initialize();
			// Runs only while no display system exists. Once the singleton is set, later calls go
			// straight to the checks below.
			initDisplayLibrary();
			LcdSystem.setSingleton(new LCDSystem());
		}

		// Layered?
		if (getDisplaySystem() instanceof LayeredDrawer)
		{
			// Layered display systems hand out no context id.
			return -1;
		}
		else
		{
			// Only context 0 is supported.
			if (contextID != 0)
			{
				// Any other id is refused, so the shifted value returned below is always 0.
				return -1;
			}
			
			// Display ready?
			if (getDisplaySystem().initialize(contextID) == false)
			{
				// Not started.
				return -1;
			}

			// The context id is stored in the top bits.
			return contextID << LayeredDrawer.LAYER_SHIFT;
		}
	}

	/**
	 * Return the height of the specific layer
	 */
	public static int getHeight(int layerID) 
	{
		int height;
		synchronized(getDisplaySystem()) 
		{
			height = getDisplaySystem().getHeight(layerID);
		}
		return height;
	}

	/**
	 * Return the width of the specific layer
	 */
	public static int getWidth(int layerID) 
	{
		int width;
		synchronized(getDisplaySystem()) 
		{
			width = getDisplaySystem().getWidth(layerID);
		}
		return width;
	}
	
	/**
	 * Return the number of bits per pixel
	 */
	public static int getNbBitsPerPixel(int layerID) 
	{
		int nb;
		synchronized(getDisplaySystem()) 
		{
			nb = getDisplaySystem().getNbBitsPerPixel(layerID);
		}
		return nb;
	}

	/**
	 * Return true if the graphic context supports color
	 */
	public static boolean isColor(int layerID) 
	{
		boolean result;
		synchronized(getDisplaySystem()) 
		{
			result = getDisplaySystem().isColor(layerID);
		}
		return result;
	}

	/**
	 * How many colors this context supports
	 */
	public static int getNumberOfColors(int layerID) 
	{
		int colors;
		synchronized(getDisplaySystem()) 
		{
			colors = getDisplaySystem().getNumberOfColors(layerID);
		}
		return colors;
	}

	/**
	 * How many alpha levels this context supports
	 */
	public static int getNumberOfAlphaLevels(int layerID) 
	{
		int alpha;
		synchronized(getDisplaySystem()) 
		{
			alpha = getDisplaySystem().getNumberOfAlphaLevels(layerID);
		}
		return alpha;
	}

	/**
	 * Return true if the display is double buffered
	 */
	public static boolean isDoubleBuffered(int layerID) 
	{
		boolean result;
		synchronized(getDisplaySystem()) 
		{
			result = getDisplaySystem().isDoubleBuffered(layerID);
		}
		return result;
	}

	/**
	 * Return true if the display has a backlight
	 */
	public static boolean hasBacklight(int layerID) 
	{
		boolean result;
		synchronized(getDisplaySystem()) 
		{
			result = getDisplaySystem().hasBacklight(layerID);
		}
		return result;
	}

	/**
	 * set the contrast level
	 */
	public static void setContrast(int layerID, int level) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().setContrast(layerID, level);
		}
	}

	/**
	 * get the contrast level
	 */
	public static int getContrast(int layerID) 
	{
		int contrast;
		synchronized(getDisplaySystem()) 
		{
			contrast = getDisplaySystem().getContrast(layerID);
		}
		return contrast;
	}

	/**
	 * Set the backlight level
	 */
	public static void setBacklight(int layerID, int level) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().setBacklight(layerID, level);
		}
	}

	/**
	 * Get the backlight level
	 */
	public static int getBacklight(int layerID) 
	{
		int backlight;
		synchronized(getDisplaySystem()) 
		{
			backlight = getDisplaySystem().getBacklight(layerID);
		}
		return backlight;
	}

	/**
	 * Turn on/off the backlight for this screen
	 */
	public static void backlightOn(int layerID, boolean on) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().backlightOn(layerID, on);
		}
	}

	/**
	 * Link an offscreen to the screen
	 */
	public static int linkOffscreen(int layerID, boolean deferFlush) 
	{
		int result;
		synchronized(getDisplaySystem()) 
		{
			result = getDisplaySystem().linkOffscreen(layerID, deferFlush);
		}
		return result;
	}

	/**
	 * open an offscreen
	 */
	public static int openOffScreen(int layerID, int width, int height, boolean hasAlpha) 
	{
		int handle;
		synchronized(getDisplaySystem()) 
		{
			handle = getDisplaySystem().openOffscreen(layerID, width, height, hasAlpha);
		}
		return handle;
	}

	/**
	 * close the offscreen
	 */
	public static void closeOffScreen(int requestedHandle) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().freeOffscreen(requestedHandle);
		}
	}

	/**
	 * Flush the screen content
	 */
	public static void flushScreen(int layerID) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().flushScreen(layerID);
		}
	}

	/**
	 * draw a pixel
	 */
	public static void drawPixel(int layerID, int x, int y, boolean clip) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().drawPixel(layerID, x, y, clip);
		}
	}

	/**
	 * draw an horizontal line
	 */
	public static void drawHLine(int layerID, int x1, int x2, int y, int mode, boolean clip) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().drawHLine(layerID, x1, x2, y, mode, clip);
		}
	}

	/**
	 * draw a vertical line
	 */
	public static void drawVLine(int layerID, int x, int y1, int y2, int mode, boolean clip) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().drawVLine(layerID, x, y1, y2, mode, clip);
		}
	}

	/**
	 * draw a line
	 */
	public static void drawLine(int layerID, int x0, int y0, int x1, int y1, int mode, boolean clip) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().drawLine(layerID, x0, y0, x1, y1, mode, clip);
		}
	}

	/**
	 * draw a rectangle
	 */
	public static void drawRect(int layerID, int x, int y, int width, int height, int mode, boolean clip) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().drawRect(layerID, x, y, width, height, mode, clip);
		}
	}

	public static void drawArc(
			int layerID,
			int x,
			int y,
			int width,
			int height,
			int startAngle,
			int arcAngle, int mode, boolean clip) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().drawArc(layerID, x, y, width, height, startAngle, arcAngle, mode, clip);
		}
	}

	public static void drawEllipse(int layerID, int x, int y, int width, int height, int mode, boolean clip) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().drawEllipse(layerID, x, y, width, height, mode, clip);
		}
	}

	public static void drawCircle(int layerID, int x, int y, int diameter, int mode, boolean clip) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().drawCircle(layerID, x, y, diameter, mode, clip);
		}
	}

	public static void drawRoundRect(int layerID, int x, int y, int width, int height, int arcWidth, int arcHeight, int mode, boolean clip) 
	{
		synchronized(getDisplaySystem()) 
		{
			getDisplaySystem().drawRoundRect(layerID, x, y, width, height, arcWidth, arcHeight, mode, clip);
		}
	}

	/**
	 * Draw characters
	 */
	public static int drawChars(int layerID, int fontID, int x, int y, char[] data, int offset, int len, int clippingWidth, boolean clip) 
	{
		// Update immortal content.
		HIL.getInstance().refreshImmortalContent(data, offset, len);
		// Each char is 2 bytes, so the range is given in bytes. With a wrap offset of 16, offset 3
		// and len 4, the bounds are 22 and 22 + 8 - 1 = 29.
		ByteSource byteSource = ByteAccess.wrap(data);
		int start = byteSource.getAddress() + offset * 2;
		ByteSource newSource = new ByteSource(start, start + len * 2 - 1, byteSource);
		
		// Return.
		int result;
		synchronized(getDisplaySystem()) 
		{
			result = getDisplaySystem().drawChars(layerID, fontID, x, y, newSource, len, clippingWidth, clip);
		}
		return result;
	}

	/**
	 * Draw characters scaled
	 */
	public static int drawDeformedChars(int layerID, 
						int fontID, int x, 
						int y, char[] data, int offset, int len, int clippingWidth, float xScale, float yScale, boolean clip) {
		// Update immortal content.
		HIL.getInstance().refreshImmortalContent(data, offset, len);
		// Same byte bounds as drawChars.
		ByteSource byteSource = ByteAccess.wrap(data);
		int start = byteSource.getAddress() + offset * 2;
		ByteSource newSource = new ByteSource(start, start + len * 2 - 1, byteSource);
		
		// Draw with options.
		int result;
		synchronized(getDisplaySystem()) 
		{
			result = getDisplaySystem().drawDeformedChars(layerID, fontID, x, y, newSource, len, clippingWidth, xScale, yScale, clip);
		}
		return result;
	}

	public static void drawRegion(int layerID, int srcX, int srcY, int width, int height, int transform, int destLayerID, int destX, int destY, boolean fit, boolean clip) {
		synchronized(getDisplaySystem()) {
			getDisplaySystem().drawRegion(layerID, srcX, srcY, width, height, transform, destLayerID, destX, destY, fit, clip);
		}
	}

	public static void copyAreaNative(int layerID, int srcX, int srcY, int width, int height, int destLayerID, int destX, int destY, boolean clip) {
		synchronized(getDisplaySystem()) {
			getDisplaySystem().copyArea(layerID, srcX, srcY, width, height, destLayerID, destX, destY, clip);
		}
	}

	public static int getFillPolygonMaxEdges() {
		synchronized(getDisplaySystem()) {
			return getDisplaySystem().getFillPolygonMaxEdges();
		}
	}

	/**
	 * Fill a polygon
	 */
	public static boolean drawPolygon(int layerID, int[] data, int length, int mode, boolean clip) {
		// The wrap is released only after the fill has returned and the lock is left.
		HIL.getInstance().refreshImmortalContent(data);
		ByteSource byteSource = ByteAccess.wrap(data);
		boolean result;
		synchronized(getDisplaySystem()) {
			result = getDisplaySystem().drawPolygon(layerID, byteSource, length, mode, clip);
		}
		ByteAccess.release(data);
		return result;
	}

	/**
	 * Draw a deformed image
	 */
	public static void drawDeformedImage(int layerID, int destLayerID, int[] data, boolean clip) {
		HIL.getInstance().refreshImmortalContent(data);
		ByteSource byteSource = ByteAccess.wrap(data);
		synchronized(getDisplaySystem()) {
			getDisplaySystem().drawDeformedImage(layerID, destLayerID, byteSource, clip);
		}
		ByteAccess.release(data);
	}

	public static void drawARGB(int layerID, int[] data, int offset, int scanLength, int x, int y, int width, int height, boolean clip) {
		// The whole array is refreshed before the display reads pixels from it.
		HIL.getInstance().refreshContent(data);
		ByteSource byteSource = ByteAccess.wrap(data);
		synchronized(getDisplaySystem()) {
			getDisplaySystem().drawARGB(layerID, byteSource, offset, scanLength, x, y, width, height, clip);
		}
		ByteAccess.release(data);
	}

	public static int readPixel(int layerID, int x, int y) {
		int result;
		synchronized(getDisplaySystem()) {
			result = getDisplaySystem().readPixel(layerID, x, y);
		}
		return result;
	}

	/**
	 * The display writes into data through the wrap. flushContent runs after that write, and the
	 * wrap is released last.
	 */
	public static void getARGB(int layerID, int[] data, int offset, int scanLength, int x, int y, int width, int height) {
		ByteSource byteSource = ByteAccess.wrap(data);
		synchronized(getDisplaySystem()) {
			getDisplaySystem().getARGB(layerID, byteSource, offset, scanLength, x, y, width, height);
		}
		HIL.getInstance().flushContent(data);
		ByteAccess.release(data);
	}

	public static boolean collidesWith(
			int layerID,
			int x,
			int y,
			int width,
			int height,
			int otherLayerID,
			int otherX,
			int otherY,
			int regionX,
			int regionY,
			int regionWidth,
			int regionHeight,
			int transparentColor) {
		boolean result;
		synchronized(getDisplaySystem()) {
			result = getDisplaySystem().collidesWith(layerID, x, y, width, height, otherLayerID, otherX, otherY, regionX, regionY, regionWidth, regionHeight, transparentColor);
		}
		return result;
	}

	public static int getDisplayColor(int layerID, int rgbColor) {
		int result;
		synchronized(getDisplaySystem()) {
			result = getDisplaySystem().getDisplayColor(layerID, rgbColor);
		}
		return result;
	}

	/**
	 * Set the flag to decide if ellipsis should be used for text clipping
	 */
	public static void setEllipsis(int layerID, boolean use) {
		synchronized(getDisplaySystem()) {
			getDisplaySystem().setEllipsis(layerID, use);
		}
	}

	/**
	 * Set the clipping rectangle
	 */
	public static void setClipRect(int layerID, int x, int y, int width, int height) {
		synchronized(getDisplaySystem()) {
			getDisplaySystem().setClipRect(layerID, x, y, width, height);
		}
	}

	/**
	 * Set the available colors
	 */
	public static void setAvailableColor(int layerID, int color, int filterOperand, int filterMode) {
		synchronized(getDisplaySystem()) {
			getDisplaySystem().setAvailableColor(layerID, color, filterOperand, filterMode);
		}
	}

	/**
	 * Set the background color
	 */
	public static void setBackgroundColor(int layerID, int color, boolean enabled) {
		synchronized(getDisplaySystem()) {
			getDisplaySystem().setBackgroundColor(layerID, color,enabled);
		}
	}

	public static void setBrush(int layerID, int fontID, char character) {
		synchronized(getDisplaySystem()) {
			getDisplaySystem().setBrush(layerID, fontID,character);
		}
	}

	/**
	 * decodes an image
	 */
	public static int loadImage(int layerID, byte[] data, int offset, int length, int hint) {
		// Only immortal arrays are refreshed here; other arrays are used as they are.
		if (HIL.getInstance().isImmortal(data)) {
			// Update if immortal.
			HIL.getInstance().refreshImmortalContent(data, offset, length);
		}
		ByteSource byteSource = ByteAccess.wrap(data);
		// There is one byte per element here. A wrap offset of 16, offset 4 and length 10 give
		// bounds 20 and 30.
		int start = byteSource.getAddress() + offset;
		ByteSource newSource = new ByteSource(start, start + length, byteSource);
		
		// Return.
		int result;
		synchronized(getDisplaySystem()) {
			result = getDisplaySystem().decodeImage(layerID, newSource, length, hint);
		}
		return result;
	}

	/**
	 * Decodes an image from a resource.
	 */
	public static int loadImageStream(int layerID, byte[] data, int offset, int length, int hint, boolean keepContentAddress) 
	{
		// Update immortal content.
		HIL.getInstance().refreshImmortalContent(data, offset, length);
		// The name is decoded with the platform default charset.
		String name = new String(data, offset, length);

		// IMAGE_INTERNAL is -1 as an int. Any other hint decodes the named resource directly, with
		// that hint and no list check.
		if (hint != IMAGE_INTERNAL)
		{
			// Load from resources.
			byte[] byteStream = HIL.getInstance().getResourceContent(name);
			// -4 is the single code for an unlisted or missing image.
			if (byteStream == null)
			{
				// Not found.
				return -4;
			}
			else
			{
				// Decode image from stream.
				int result;
				synchronized(getDisplaySystem()) 
				{
					result = getDisplaySystem().decodeImage(layerID, ByteAccess.wrap(byteStream), byteStream.length, hint);
				}
				return result;
			}
		}
		else
		{
			// Get permanent images list.
			String staticList = Properties.get("frontpanel.images.static.list", "");

			// Find this one in the list?
			String listedName = name.substring(1);
			// The list is searched for the name without its first character, but the resource is
			// fetched by the full name. An empty name makes substring throw on the line above.
			// Matching is a plain substring test, so a name contained in any longer list entry is
			// accepted.
			if (staticList.contains(listedName))
			{
				// This one is allowed.
				byte[] byteStream = HIL.getInstance().getResourceContent(name);
				if (byteStream == null)
				{
					// Not found.
					return -4;
				}
				else
				{
					// These casts require a DisplayDriver backed by a DisplayAdapter; any other
					// display system throws ClassCastException.
					DisplayDriver displayDriver = (DisplayDriver) getDisplaySystem();
					DisplayAdapter adapter = (DisplayAdapter) displayDriver.nativeDisplay;

					// Little-endian display: convert the image header to big-endian.
					if (adapter.isBigEndian == false)
					{
						// This converts in place, in the array returned by getResourceContent.
						// Each of the two 16-bit values at bytes 0 and 2 has its byte order
						// reversed, so 0x34 0x12 becomes 0x12 0x34.
						Tools.setChar(byteStream, Tools.getChar(byteStream, 0, false), 0, true);
						Tools.setChar(byteStream, Tools.getChar(byteStream, 2, false), 2, true);

						// Format-specific header fields.
						int magic = byteStream[4];
						// byteStream[4] selects the header layout. Values other than 0 and 1 leave
						// the rest of the header unchanged.
						switch (magic)
						{
							case 0:
							{
								// dataOffset and length1 are read before their own conversion, so
								// the original-order values drive the loop below.
								int dataOffset = Tools.getInt(byteStream, 8, false);
								Tools.setInt(byteStream, dataOffset, 8, true);
								int length1 = Tools.getInt(byteStream, 12, false);
								Tools.setInt(byteStream, length1, 12, true);

								// Convert the following ints (when provided).
								if ((length1 != 0) && (displayDriver instanceof MaskLayer))
								{
									// length1 / 4 whole ints, starting 16 bytes past dataOffset,
									// are converted. For example, length1 10 gives 2 ints at bytes
									// dataOffset+16 to +23, and the last 2 bytes stay as they are.
									// Only mask-layer drivers get this step.
									int offset1 = dataOffset + 16; int count = length1 / 4;
									// The pre-decrement runs the body count times. A negative
									// length1 gives a negative count and no iterations.
									while (--count >= 0) 
									{
										int value = Tools.getInt(byteStream, offset1, false);
										Tools.setInt(byteStream, value, offset1, true);
										offset1 += 4; // Next.
									}
								}
								break;
							}

							case 1:
							{
								int value = Tools.getInt(byteStream, 8, false);
								Tools.setInt(byteStream, value, 8, true);
								break;
							}
						}
					}

					// Decode image from stream.
					int streamLength = byteStream.length;
					ByteSource byteSource = ByteAccess.wrap(byteStream);
					synchronized(getDisplaySystem()) 
					{
						// Returning inside synchronized releases the lock.
						return getDisplaySystem().loadImmutableImage(layerID, byteSource, streamLength, keepContentAddress);
					}
				}
			}
			else
			{
				// Not found.
				return -4;
			}
		}
	}

	/**
	 * Add an internal or external font
	 */
	public static int addInternalFont(byte[] data, int offset, int length, boolean external) 
	{
		// Update immortal content.
		HIL.getInstance().refreshImmortalContent(data, offset, length);
		String name = new String(data, offset, length);

		// Internal or external?
		String listName;
		String fontName;
		if (external)
		{
			listName = "frontpanel.fonts.external.list";
			// External names lose their first and last characters, internal ones only the first:
			// "xabcx" gives "abc" or "abcx". External names need at least 2 characters and
			// internal ones at least 1, or substring throws.
			fontName = name.substring(1, name.length() - 1);
		}
		else
		{
			listName = "frontpanel.fonts.internal.list";
			fontName = name.substring(1);
		}

		// Get lists.
		String fontList = Properties.get(listName, "");

		// Find this one in the list?
		if (fontList.contains(fontName))
		{
			// This one is allowed.
			byte[] byteStream = HIL.getInstance().getResourceContent(fontName);
			// The stripped name is used for both the list check and the resource lookup. -4 covers
			// unlisted and missing fonts alike.
			if (byteStream == null)
			{
				// Not found.
				return -4;
			}
			else
			{
				int result;
				synchronized(getDisplaySystem()) 
				{
					result = getDisplaySystem().addFont(ByteAccess.wrap(byteStream));
				}
				return result;
			}
		}
		else
		{
			// Not found.
			return -4;
		}
	}

	/**
	 * open a flying image
	 */
	public static int openFlyingImage(int layerID, int imageID, int extent) {
		int result;
		synchronized(getDisplaySystem()) {
			result = getDisplaySystem().openFlyingImage(layerID,imageID,extent);
		}
		return result;
	}

	/**
	 * close the flying image
	 */
	public static void closeFlyingImage(int requestedHandle) {
		synchronized(getDisplaySystem()) {
			getDisplaySystem().closeFlyingImage(requestedHandle);
		}
	}

	/**
	 * Update the visibility of the flying image
	 */
	public static void showFlyingImage(int layerID, boolean on) {
		synchronized(getDisplaySystem()) {
			getDisplaySystem().showFlyingImage(layerID,on);
		}
	}

	/**
	 * Bracket a change of the flying images' background: true hides them, false draws them back
	 */
	public static void changeBackground(int layerID, boolean locked) {
		synchronized(getDisplaySystem()) {
			getDisplaySystem().setLocked(layerID,locked);
		}
	}

	/**
	 * Update the position of the flying image
	 */
	public static void setFlyingImagePosition(int layerID, int x, int y) {
		synchronized(getDisplaySystem()) {
			getDisplaySystem().setFlyingImagePosition(layerID,x,y);
		}
	}

	/**
	 * Ask the graphic system what is the visibility of the flying image
	 */
	public static boolean isShownFlyingImage(int layerID) {
		boolean result;
		synchronized(getDisplaySystem()) {
			result = getDisplaySystem().isShownFlyingImage(layerID);
		}
		return result;
	}

	/**
	 * Return the style bits of the font
	 */
	public static int getFontStylesAndFilters(int fontID) {
		int style;
		synchronized(getDisplaySystem()) {
			style = getDisplaySystem().getFontStylesAndFilters(fontID);
		}
		return style;
	}

	/**
	 * Return the height of the font
	 */
	public static int getFontHeight(int fontID) {
		int result;
		synchronized(getDisplaySystem()) {
			result = getDisplaySystem().getFontHeight(fontID);
		}
		return result;
	}

	/**
	 * Return the baseline of the font
	 */
	public static int getFontBaseline(int fontID) {
		int result;
		synchronized(getDisplaySystem()) {
			result = getDisplaySystem().getFontBaseline(fontID);
		}
		return result;
	}

	/**
	 * Return the array size
	 */
	public static int getArraySize(int fontID, int arrayID) {
		int result;
		synchronized(getDisplaySystem()) {
			result = getDisplaySystem().getArraySize(fontID, arrayID);
		}
		return result;
	}

	/**
	 * Copy the font descriptor into the given buffer when the result is 0
	 */
	public static int getFontDescriptor(int fontID, byte[] destinationBuffer) {
		int result;
		synchronized(getDisplaySystem()) {
			ValueCell cell = new ValueCell();
			result = getDisplaySystem().getFontDescriptor(cell, fontID);
			// The buffer is filled and flushed only when the result is 0; otherwise it is left
			// untouched.
			if (result == 0) {
				// Convert.
				int address = cell.value;
				int length = destinationBuffer.length;
				// The buffer is filled from the last index down. Element i is read at cell.value +
				// i * 2 and cut to its low 8 bits; for example, index 3 reads cell.value + 6.
				while (--length >= 0) {
					destinationBuffer[length] = (byte) getDisplaySystem().readChar(address + (length << 1));
				}

				// Update content.
				HIL.getInstance().flushContent(destinationBuffer);
			}
		}
		return result;
	}

	/**
	 * Copy the font identifiers into the given buffer when the result is 0
	 */
	public static int getFontIdentifiers(int fontID, int[] destinationBuffer) {
		// Read & convert.
		int result;
		synchronized(getDisplaySystem()) 
		{
			ValueCell cell = new ValueCell();
			result = getDisplaySystem().getFontIdentifiers(cell, fontID);
			if (result == 0) {
				// Convert.
				int address = cell.value;
				int length = destinationBuffer.length;
				while (--length >= 0) {
					// Same 2-byte steps as getFontDescriptor; each char is stored as an int.
					destinationBuffer[length] = getDisplaySystem().readChar(address + (length << 1));
				}

				// Update content.
				HIL.getInstance().flushContent(destinationBuffer);
			}
		}
		return result;
	}

	/**
	 * return the width of the given characters
	 */
	public static int charsWidth(int fontID, char[] data, int offset, int length) {
		HIL.getInstance().refreshImmortalContent(data, offset, length);
		ByteSource byteSource = ByteAccess.wrap(data);
		int start = byteSource.getAddress() + offset * 2;
		// Same 2-bytes-per-char bounds as drawChars.
		ByteSource newSource = new ByteSource(start, start + length * 2 - 1, byteSource);
		
		// Return.
		int result;
		synchronized(getDisplaySystem()) 
		{
			result = getDisplaySystem().charsWidth(fontID, newSource, length);
		}
		return result;
	}

	/**
	 * Every native locks on this result and then calls this method again inside the block. The
	 * lock covers the call only while both calls return the same object.
	 */
	private static DisplaySystem getDisplaySystem()
	{
		return LcdSystem.getDisplaySystem();
	}

	private static void initDisplayLibrary()
	{
		DisplayLibrary.initialize();
	}

} // class NSystemDisplay
