package com.pelreRix.selroTra.bosStackF;

import selroTra.selroTra.ByteSource;

/**
 * Native display operations. Pixel and rectangle calls address a target by layer or id together
 * with x and y coordinates.
 */
public interface DisplayBackend {
	void backlightOn(boolean on);

	void close();

	void closeOffScreen(int id);

	void copyAreaNative(int dstX, int dstY, int width, int height, int dstLayer, int srcLayer, int mod1, int mod2);

	void copyPixelNative(int dstX, int dstY, int srcX, int srcY, int srcWidth, int srcHeight);

	void dispose();

	void drawPixelNative(int x, int y, int layer, int color);

	void drawRectNative(int x, int y, int layer, int color, int width, int height);

	void drawRegularRectangularDeformedImageAlgorithm(int id, int dstX, int dstY, int deform, int rotation, int
			startX, int startY, int endX, int endY, int aA, int aB);

	void fillRectNative(int x, int y, int layer, int color, int width, int height);

	void flushScreen(int id, int colorMode);

	int getBacklight();

	char getChar(int adr8);

	int getContrast();

	int getDisplayColor(int index);

	int getFilter(int id, boolean inside);

	byte getFontAlphaAdjustment(int id);

	int getImmutableImageContentAddress(int id);

	int getInt(int adr8);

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

	int loadImmutableImage(ByteSource data, int adr8);

	int openOffScreen(int id, int typeAB);

	int readPixel(int id, int x, int y);

	void resize();

	void setBacklight(int level);

	void setContrast(int contrast);

	void setFilter(int id, int border, int fill);

	void waitFlush();

	boolean prepareFlushMode(boolean preflush);

	void setLayerBackgroundColor(int color);

	boolean setLayer(int layer, int displayid, int x, int y, int width, int height, int mode, int priority, int
			borderColour, int opacity);

	void layersFlush();
}
