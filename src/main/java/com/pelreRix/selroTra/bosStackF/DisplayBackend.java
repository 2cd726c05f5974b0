/*
 * Declares the native side of the display: screen facts such as size, colours and bits per pixel,
 * backlight and contrast, offscreen and immutable image handles given as int ids, pixel, rectangle
 * and area operations on those ids, flushing, and layer setup. An offscreen id comes from
 * openOffScreen, is then passed to the pixel and rectangle calls, and is released by
 * closeOffScreen.
 */
package com.pelreRix.selroTra.bosStackF;

import selroTra.selroTra.ByteSource;

/**
 * Native display operations. Pixel and rectangle calls address a native offscreen by its id
 * together with x and y coordinates.
 */
public interface DisplayBackend {
	void backlightOn(boolean on);

	void close();

	void closeOffScreen(int id);

	/**
	 * Copies a width by height area from one offscreen to a position in another, each chosen by
	 * its id.
	 */
	void copyAreaNative(int srcId, int srcX, int srcY, int width, int height, int dstId, int dstX, int dstY);

	void copyPixelNative(int srcId, int srcX, int srcY, int dstId, int dstX, int dstY);

	void dispose();

	void drawPixelNative(int id, int x, int y, int argb);

	/**
	 * The rectangle is given by two corners, x1, y1 and x2, y2.
	 */
	void drawRectNative(int id, int x1, int y1, int x2, int y2, int color);

	void drawRegularRectangularDeformedImageAlgorithm(int srcId, int dstId, int startU, int startV, int minX, int
			minY, int maxX, int maxY, int stepU, int stepV, int shift);

	void fillRectNative(int id, int x1, int y1, int x2, int y2, int color);

	void flushScreen(int firstRow, int lastRow);

	int getBacklight();

	char getChar(int address);

	int getContrast();

	int getDisplayColor(int color);

	int getFilter(int id, boolean operand);

	byte getFontAlphaAdjustment(int bitsPerPixel);

	/**
	 * Takes an id such as the one returned by loadImmutableImage.
	 */
	int getImmutableImageContentAddress(int id);

	int getInt(int address);

	int getLcdHeight(boolean foo);

	int getLcdWidth(boolean foo);

	/**
	 * Both polygon fillers size their edge buffers from this value, raised to at least 4, and read
	 * it only once.
	 */
	int getMaxFillPolygonEdges();

	int getMaxFlyingImages();

	int getMaxFontFiles();

	int getMaxOffscreens();

	int getNbBitsPerPixel();

	int getNumberOfColors();

	int getOffscreenId();

	boolean hasBacklight();

	boolean initialize();

	boolean isColor();

	boolean isDoubleBuffered();

	int loadImmutableImage(ByteSource data, int size);

	/**
	 * The returned int is the id that the other offscreen calls take.
	 */
	int openOffScreen(int width, int height);

	int readPixel(int id, int x, int y);

	void resize();

	void setBacklight(int level);

	void setContrast(int contrast);

	void setFilter(int id, int operand, int mode);

	void waitFlush();

	/**
	 * Takes whether layers are in use; it returns a boolean.
	 */
	boolean prepareFlushMode(boolean layersMode);

	void setLayerBackgroundColor(int color);

	boolean setLayer(int id, int displayid, int x, int y, int width, int height, int mode, int priority, int
			borderColour, int opacity);

	void layersFlush();
}
