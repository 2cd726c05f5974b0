package com.fenreren.selroTra;

import selroTra.selroTra.ByteSource;
import selroTra.bosStackC.ValueCell;

/**
 * An instance is created by LcdSystem.newDisplaySystem and reached through
 * LcdSystem.getDisplaySystem. Layer and screen ids are plain ints; this interface sets no range
 * for them.
 */
public interface DisplaySystem {

    /**
     * As an interface field, this is implicitly public, static and final.
     */
    int NONE = 0;

    // Display availability

    /**
     * Query the platform to see if the specified display is available or not.
     *
     * @param id
     *            requested display
     * @return true if such display exists on this platform
     */
    boolean isDisplayReady(int id);


    //--------------------------------------------------------------------------------------------
    // Baseline stuff

    Sized getLayerInfo(int screenId);

    /**
     * Opens a layer set.
     */
    void open();

    /** Determines how many layers exist in the current DisplaySystem.
     */
    int getLayerCount();

    /** Selects the layer to be used by the following operations */
    void selectLayer(int id);

    /**
     * Creates a layer of specified type 
     */
    int createLayer(int type, boolean activate);

    /**
     * Creates a layer of specified type and size.
     */
    int createLayerWithSize(int type, int size, int order, boolean srcarg);

    /**
     * Determines the layer width
     */
    int getLayerWidth(int id);


    /**
     * Closes a layer set.
     */
    void close();

    int getLayerHeight(int id);

    int getLayerOrder(int idx);

    int getLayerOffset(int idx);

    /**
     * Determines if the specified layer is defined.
     */
    boolean hasLayer(int id);

    void fillRegion(int id, int ccc, int cc, int c);

    void setPixelFlag(int x, int y, boolean ppp);

    void setPixelChar(int pixel, int x, char y);

    void setDirty(int startPix, boolean i);

    void drawRect(int startPix, int xtop, int y, int w, int h);

    int computeIndex(int lths, int lthf, int dx);

    //----------------------------------------------------------------
    // Drawing operations

    int findNearest(int id, int x, int y, boolean fill);

    void drawImage(int id, ByteSource buffer, int left, int top, int src_x, int src_y, int width, int height);

    void clipRegion(int left, int top, int right, boolean markInvalid);

    void drawLine(int x1, int y1, int x2, int y2, int comp, int width, boolean erase);

    void drawEllipse(int h, int g, int w, int comp21, int comp22, boolean fill);

    void drawArc(int h, int g, int w, int comp21, int comp22, boolean fill);

    void drawPolygon(int xptr, int x, int y, int i, int w, int h, boolean fill);

    void drawTiles(int x, int y, int w, int h, int xTile, int yTile, int intensity, int mode, boolean fill);

    void drawOutline(int typeseq, int wrap, int defname, int h, int comp21, boolean fill);

    void drawFrame(int l, int r, int t, int b, int intensity, int style, boolean fill);

    void drawMesh(int left, int top, int w, int h, int xStep, int yStep, int intensity, int mode, boolean fill);

    //--- Image and fonts operations
    int writeBytes(int pos, byte[] offs, int count, int length, int w);

    int writeStream(int startPix, ByteSource buf, int pix, int lenpix);

    int writeStreamFlag(int startPix, ByteSource buf, int pix, boolean flagpix);

    void copyTile(int startTile, int pix, int x, int y, int nbytesPix, int nbytesect, int tileX, int tileY, boolean directPix);

    void renderSprite(int bpp, int poslistinc, int poslistlen, int hashtable, int tilenbox, int bposPix, int npix, int nbyte, int count, boolean lttlePix, boolean htablePix);

    void fillIntArray(int bpp, int w, int[] rgbData, boolean lttlePix);

    void writeBuffer(int startWrite, int bpp, ByteSource data, boolean htablePix);

    void drawBuffer(int xstart, ByteSource data, int offs, int w, int bpp, int xlth, int ylth, int id, boolean referencePix);

    int drawText(int layerId, int xcenter, int ypos, int yresult, char[] txt, boolean antialiased);

    int drawTextBytes(int layerId, int xcenter, int ypos, int yresult, ByteSource txt, int offset, int length, boolean antialiased);

    int drawTextScaled(int layerId, int xcenter, int ypos, int yresult, ByteSource txt, int offset, int length, float ttext, float plength, boolean antialiased);

    //--- Layer operations

    int getColorDepth(int layerId);

    int getPaletteIndex(int pix);

    int getTransparency(int code);

    int getPixel(int code, int palettePix);

    int getFontInfo(ValueCell fontInfo, int id);

    int getFontSize(ValueCell fontInfo, int id);

    // measuring operations
    int measureText(int id, char[] s);

    int measureBytes(int id, ByteSource s, int len);

    int getImageSize(ByteSource data);

    int getCharWidth(int id, int charCode, int size);

    void enableLayer(int layerId);

    void setVisible(int id, boolean visible);

    void setLocked(int id, boolean lock);

    void setRegion(int id, int near, int extent);

    /** Determines if the specified layer is currently shown or not.
     *
     * @param id layer identifier
     * @return true if the layer is currently shown
     */
    boolean isLayerShown(int id);

    void setOrigin(int clipRect, int origin);

    int getLayerPriority(int id);

    void setSize(int id, int delta);

    int getLayerCapacity(int id);

    void setFrozen(int id, boolean frozen);

    int getScreenCount();

    boolean readPixels(int id, int[] buf, int nb, int idx, boolean bury);

    boolean readBytes(int id, ByteSource buf, int nu, int idx, boolean bury);

    int getStride(int id, int offset);

    int getBitsOf(int code);

    int getMaskOf(int code);

    boolean isAlpha(int code);

    boolean isTransparent(int code);

    boolean configureLayer(int id, int left, int top, int w, int h, int nu,
            int nu2, int nu3, int nu4, int nu5, int nu6, int nu7, int nu8);

    int getFlags(int code);

    char getSymbol(int code);

    void updateDirtyRows(Sized shapeInfo, int id, int order);

    void drawPixel(Sized shapeInfo, int id, int order, int size, int flags, boolean often);

    int computeLayerInfo(Sized shapeInfo, int id, int offset, int length, boolean protocol);

    /**
     * The return type is Object, so callers must cast the result.
     */
    Object readObject(ByteSource buf, int iselect, int lth2);

    int writeObject(Object object, int i, ByteSource buf, int idx);

    int writeObjectFlag(Object object, int flags, ByteSource buf, int idx, boolean flag);

    void resetLayer(int id);

    void setEnabled(int id, boolean enabled);

    void setMode(int id, int mode);

    boolean testRegion(int id, int near, int extent, int x, int y, int width, int height, int red, int green, int blue, int npixels);

    void unlockLayer(int id);

    /**
     * Records passed here carry next at offset 0, data at 4, size at 8 and flags at 12.
     */
    int readRecord(ExtendedRecord record, ByteSource data);

    /**
     * Uses the same ExtendedRecord layout as readRecord.
     */
    int writeRecord(ExtendedRecord record, ByteSource buf);

}
