package com.fenreren.selroTra;

import selroTra.selroTra.ByteSource;
import selroTra.bosStackC.ValueCell;

/**
 * An instance is created by LcdSystem.newDisplaySystem and reached through
 * LcdSystem.getDisplaySystem. Layer and screen ids are plain ints; this interface sets no range
 * for them.
 */
public interface DisplaySystem {

    int NONE = 0;

    // Display start

    /**
     * Starts the display for the given graphics context.
     *
     * @param contextId
     *            requested graphics context
     * @return false if the display was already started or could not be started
     */
    boolean initialize(int contextId);


    //--------------------------------------------------------------------------------------------
    // Baseline stuff

    Sized getOffscreen(int layer);

    /**
     * Opens a layer set.
     */
    void open();

    /** Determines how many layers exist in the current DisplaySystem.
     */
    int getLayerCount();

    /** Flushes what was drawn on the layer to the screen. */
    void flushScreen(int layer);

    /**
     * Opens an offscreen that draws into the same native buffer as the layer. Returns its id or a
     * negative error code.
     */
    int linkOffscreen(int layer, boolean deferFlush);

    /**
     * Opens an offscreen of the given size. Returns its id or a negative error code.
     */
    int openOffscreen(int layer, int width, int height, boolean hasAlpha);

    /**
     * Closes the offscreen. Returns the content address of an immutable image, otherwise 0.
     */
    int freeOffscreen(int layer);


    /**
     * Closes a layer set.
     */
    void close();

    int getHeight(int layer);

    int getWidth(int layer);

    int getNbBitsPerPixel(int layer);

    /**
     * Determines if the display shows colours.
     */
    boolean isColor(int layer);

    void setAvailableColor(int layer, int color, int filterOperand, int filterMode);

    void setBackgroundColor(int layer, int color, boolean enabled);

    void setBrush(int layer, int font, char character);

    void setEllipsis(int layer, boolean enabled);

    void setClipRect(int layer, int x, int y, int width, int height);

    int readPixel(int layer, int x, int y);

    int readPixel(int layer, int x, int y, boolean includeAlpha);

    void getARGB(int layer, ByteSource buffer, int offset, int scanLength, int x, int y, int width, int height);

    //----------------------------------------------------------------
    // Drawing operations

    void drawPixel(int layer, int x, int y, boolean clip);

    void drawLine(int layer, int x1, int y1, int x2, int y2, int mode, boolean clip);

    void drawHLine(int layer, int x1, int x2, int y, int mode, boolean clip);

    void drawVLine(int layer, int x, int y1, int y2, int mode, boolean clip);

    void drawRect(int layer, int x, int y, int width, int height, int mode, boolean clip);

    void drawArc(int layer, int x, int y, int width, int height, int startAngle, int arcAngle, int mode, boolean clip);

    void drawCircle(int layer, int x, int y, int diameter, int mode, boolean clip);

    void drawEllipse(int layer, int x, int y, int width, int height, int mode, boolean clip);

    void drawRoundRect(int layer, int x, int y, int width, int height, int arcWidth, int arcHeight, int mode, boolean clip);

    //--- Image and fonts operations
    int decodeImage(int layer, byte[] data, int offset, int length, int hint);

    int decodeImage(int layer, ByteSource source, int length, int hint);

    int loadImmutableImage(int layer, ByteSource source, int length, boolean keepContentAddress);

    void copyArea(int srcLayer, int srcX, int srcY, int width, int height, int destLayer, int destX, int destY, boolean clip);

    void drawRegion(int srcLayer, int srcX, int srcY, int width, int height, int transform, int destLayer, int destX, int destY, boolean alpha, boolean clip);

    void drawDeformedImage(int srcLayer, int destLayer, int[] points, boolean clip);

    void drawDeformedImage(int srcLayer, int destLayer, ByteSource points, boolean clip);

    void drawARGB(int layer, ByteSource buffer, int offset, int scanLength, int x, int y, int width, int height, boolean clip);

    int drawChars(int layer, int font, int x, int y, char[] chars, boolean clip);

    int drawChars(int layer, int font, int x, int y, ByteSource chars, int length, int clippingWidth, boolean clip);

    int drawDeformedChars(int layer, int font, int x, int y, ByteSource chars, int length, int clippingWidth, float xScale, float yScale, boolean clip);

    //--- Font queries

    int getFontBaseline(int font);

    int getFontHeight(int font);

    int getFontStylesAndFilters(int font);

    int getArraySize(int font, int arrayId);

    int getFontDescriptor(ValueCell address, int font);

    int getFontIdentifiers(ValueCell address, int font);

    // measuring operations
    int charsWidth(int font, char[] chars);

    int charsWidth(int font, ByteSource chars, int length);

    int addFont(ByteSource fontData);

    int openFlyingImage(int backgroundLayer, int imageLayer, int extent);

    void closeFlyingImage(int backgroundLayer);

    void showFlyingImage(int backgroundLayer, boolean visible);

    void setLocked(int layer, boolean locked);

    void setFlyingImagePosition(int backgroundLayer, int x, int y);

    /** Determines if the flying image opened on the background layer is currently shown or not.
     *
     * @param backgroundLayer the layer the flying image was opened on
     * @return true if the flying image is currently shown
     */
    boolean isShownFlyingImage(int backgroundLayer);

    void setContrast(int layer, int contrast);

    int getContrast(int layer);

    void setBacklight(int layer, int backlight);

    int getBacklight(int layer);

    void backlightOn(int layer, boolean on);

    int getFillPolygonMaxEdges();

    boolean drawPolygon(int layer, int[] points, int length, int mode, boolean clip);

    boolean drawPolygon(int layer, ByteSource points, int length, int mode, boolean clip);

    int getDisplayColor(int layer, int color);

    int getNumberOfColors(int layer);

    int getNumberOfAlphaLevels(int layer);

    boolean isDoubleBuffered(int layer);

    boolean hasBacklight(int layer);

    boolean collidesWith(int layer, int x, int y, int width, int height, int otherLayer,
            int otherX, int otherY, int regionX, int regionY, int regionWidth, int regionHeight, int transparentColor);

    int readInt(int address);

    char readChar(int address);

    void updateDirtyRows(Sized offscreen, int yMin, int yMax);

    void drawPixel(Sized offscreen, int nativeId, int x, int y, int color, boolean clip);

    int readPixel(Sized offscreen, int nativeId, int x, int y, boolean includeAlpha);

    /**
     * The return type is Object, so callers must cast the result.
     */
    Object findDecoder(ByteSource source, int length, int hint);

    int prepareImage(Object decoder, int layer, ByteSource source, int length);

    int finishImage(Object decoder, int image, ByteSource source, int length, boolean releaseOnError);

    void releaseImage(int image);

    void prepareFlushMode(int layer, boolean layersMode);

    void setLayerBackgroundColor(int layer, int color);

    boolean setLayer(int layer, int offscreen, int extent, int x, int y, int width, int height, int red, int green, int blue, int npixels);

    void layersFlush(int layer);

    /**
     * Records passed here carry next at offset 0, data at 4, size at 8 and flags at 12.
     */
    int readRowLength(ExtendedRecord context, ByteSource dest);

    /**
     * Uses the same ExtendedRecord layout as readRowLength.
     */
    int readRowOffset(ExtendedRecord context, ByteSource row);

}
