/*
 * Routes each DisplaySystem call to one driver in a fixed array. The driver is chosen from the top
 * 4 bits of the id, and the remaining 28 bits are handed to that driver as its own id. Calls that
 * create an image or offscreen repack the driver's local result with the same index, so callers
 * can pass it back later. Calls that carry a Sized offscreen go to defaultLayer, and readChar,
 * readInt and getFillPolygonMaxEdges ask layers[0]. Font queries and decoder lookup come unchanged
 * from BaseDrawer.
 */
package com.pelreRix.selroTra;

import selroTra.selroTra.ByteSource;

/**
 * Dispatches each call to one of several layers: the top bits of an id select
 * the layer, the low bits are the id inside that layer.
 */
public class LayeredDrawer extends BaseDrawer {

    /**
     * 28, so the layer index takes the top 4 bits and at most 16 layers can be addressed. For
     * example, 0x30000005 names local id 5 on layer 3.
     */
    public static final int LAYER_SHIFT = 0x1C;
    /**
     * Keeps the low 28 bits. It must stay the complement of the bits that LAYER_SHIFT moves into
     * the index, or packing and splitting an id won't give back the same parts.
     */
    public static final int LOCAL_ID_MASK = 0x0FFFFFFF;
    /**
     * Position i in this array is the layer number carried in an id's top bits. An index at or
     * beyond the array length makes the access throw ArrayIndexOutOfBoundsException.
     */
    private DisplayDriver[] layers;
    /**
     * Holds the object that was in layers[0] at construction. Putting a new driver into layers[0]
     * of the caller's array later changes the calls routed by id, but not this field.
     */
    private DisplayDriver defaultLayer;

    /**
     * A null array throws NullPointerException and an empty one throws
     * ArrayIndexOutOfBoundsException when layers[0] is read.
     */
    public LayeredDrawer(DisplayDriver[] layers) {
        // Stores the caller's array itself, so later changes to its entries are seen here. The
        // defaultLayer, which takes the calls that name no layer, is the first driver.
        this.layers = layers;
        this.defaultLayer = layers[0];
    }
    
    @Override public boolean initialize(int index)
    {
        // Here the index picks the driver as given, without being split, and that driver is
        // initialized with its own index 0.
        return layers[index].initialize(0);
    }
    
    /**
     * The count includes layer 0. Any id whose top 4 bits reach this count fails when it is
     * routed.
     */
    @Override
    public int getLayerCount() {
        return layers.length;
    }

    /**
     * Returns null for every id without asking any driver.
     */
    @Override
    public com.fenreren.selroTra.Sized getOffscreen(int layerId) {
        return null;
    }

    /**
     * Declared final, so subclasses can't change how flushing is routed.
     */
    @Override
    public final void flushScreen(int layerId) {
        final int index = layerIndex(layerId);
        layers[index].flushScreen(localIndex(layerId));
    }

    /**
     * The top bits pick the driver, and only the low 28 bits reach it. The on flag passes through
     * unchanged.
     */
    @Override
    public void backlightOn(int layerId, boolean on) {
        int index = layerIndex(layerId);
        layers[index].backlightOn(localIndex(layerId), on);
    }

    /**
     * Like backlightOn, it routes by the top bits and passes the lock flag through unchanged.
     */
    @Override
    public void setLocked(int layerId, boolean locked) {
        int index = layerIndex(layerId);
        layers[index].setLocked(localIndex(layerId), locked);

    }

    @Override
    public void drawPixel(com.fenreren.selroTra.Sized offscreen, int nativeId, int x, int y, int color, boolean clip) {
        // Goes to defaultLayer rather than to a driver picked by an id. readPixel(Sized, ...) and
        // updateDirtyRows do the same.
        defaultLayer.drawPixel(offscreen, nativeId, x, y, color, clip);

    }

    /**
     * Does nothing, and no driver is closed by this call.
     */
    @Override
    public void close() {

    }

    @Override
    public void closeFlyingImage(int layerId) {
        int index = layerIndex(layerId);
        layers[index].closeFlyingImage(localIndex(layerId));
    }

    @Override
    public void releaseImage(int layerId) {
        int index = layerIndex(layerId);
        layers[index].releaseImage(localIndex(layerId));
    }

    @Override
    public int freeOffscreen(int layerId) {
        int index = layerIndex(layerId);
        return layers[index].freeOffscreen(localIndex(layerId));
    }

    /**
     * Both ids lose their top bits and go to the driver chosen by layerId, so the other image is
     * looked up inside that same driver.
     */
    @Override
    public boolean collidesWith(int layerId, int x, int y, int width, int height, int otherLayerId, int otherX, int otherY, int regionX, int regionY, int regionWidth, int regionHeight, int transparentColor) {
    	int index = layerIndex(layerId);
    	return layers[index].collidesWith(localIndex(layerId), x, y, width, height, localIndex(otherLayerId), otherX, otherY, regionX, regionY, regionWidth, regionHeight, transparentColor);
    }

    /**
     * The destination id goes to the source's driver with its top bits dropped, so a copy never
     * moves data between two drivers.
     */
    @Override
    public void copyArea(int srcLayerId, int srcX, int srcY, int width, int height, int destLayerId, int destX, int destY, boolean clip) {
        final int index = layerIndex(srcLayerId);
        layers[index].copyArea(localIndex(srcLayerId), srcX, srcY, width, height, localIndex(destLayerId), destX, destY, clip);
    }

    /**
     * Like the other plain forwarding methods, only the id is rewritten. Coordinates, angles, mode
     * and clip pass through unchanged.
     */
    @Override
    public void drawArc(int layerId, int x, int y, int width, int height, int startAngle, int arcAngle,
        int mode, boolean clip) {
        final int index = layerIndex(layerId);
        layers[index].drawArc(localIndex(layerId), x, y, width, height,
            startAngle, arcAngle, mode, clip);
        
    }

    @Override
    public void drawARGB(int layerId, ByteSource buffer, int offset, int scanLength, int x, int y, int width, int height,
               boolean clip) {
        final int index = layerIndex(layerId);
        layers[index].drawARGB(localIndex(layerId), buffer, offset, scanLength, x, y, width, height, clip);
    }

    /**
     * The diameter passes through as given. No radius is derived here.
     */
    @Override
    public void drawCircle(int layerId, int x, int y, int diameter, int mode,
        boolean clip) {
  
        final int index = layerIndex(layerId);
        layers[index].drawCircle(localIndex(layerId), x, y, diameter, mode, clip);
    }


    @Override
    public void drawEllipse(int layerId, int x, int y, int width, int height, int mode,
        boolean clip) {
        final int index = layerIndex(layerId);
        layers[index].drawEllipse(localIndex(layerId), x, y, width, height, mode,
            clip);
    }

    @Override
    public void drawLine(int layerId, int x1, int y1, int x2, int y2, int mode, boolean clip) {
  
        final int index = layerIndex(layerId);
        layers[index].drawLine(localIndex(layerId), x1, y1, x2, y2, mode, clip);
    }

    @Override
    public void drawHLine(int layerId, int x1, int x2, int y, int mode,
        boolean clip) {
        final int index = layerIndex(layerId);
        layers[index].drawHLine(localIndex(layerId), x1, x2, y, mode, clip);
    }

    @Override
    public void drawRegion(int srcLayerId, int srcX, int srcY, int width, int height, int transform,
        int destLayerId, int destX, int destY, boolean alpha, boolean clip) {
        final int index = layerIndex(srcLayerId);
        // destLayerId is also cut to its low 28 bits. Its top bits are dropped, not used to choose
        // a layer.
        layers[index].drawRegion(localIndex(srcLayerId), srcX, srcY, width, height, transform,
            localIndex(destLayerId), destX, destY, alpha, clip);
        
    }

    @Override
    public void drawRect(int layerId, int x, int y, int width, int height, int mode,
        boolean clip) {
  
        final int index = layerIndex(layerId);
        layers[index].drawRect(localIndex(layerId), x, y, width, height, mode, clip);
        
    }

    @Override
    public void drawRoundRect(int layerId, int x, int y, int width, int height, int arcWidth,
        int arcHeight, int mode, boolean clip) {
  
        final int index = layerIndex(layerId);
        layers[index].drawRoundRect(localIndex(layerId), x, y, width, height, arcWidth, arcHeight, mode, clip);
        
    }

    /**
     * The driver's int result is returned without repacking, unlike the results of the
     * image-creating calls.
     */
    @Override
    public int drawChars(int layerId, int font, int x, int y, char[] chars, boolean clip) {
    	final int index = layerIndex(layerId);
    	return layers[index].drawChars(localIndex(layerId), font, x, y, chars, clip);
    }

    @Override
    public int drawChars(int layerId, int font, int x, int y, ByteSource chars, int length, int clippingWidth, boolean clip) {
    	final int index = layerIndex(layerId);
    	return layers[index].drawChars(localIndex(layerId), font, x, y, chars, length, clippingWidth, clip);

    }

    /**
     * The scale factors and the clipping width reach the driver unchanged. Only the id is split.
     */
    @Override
    public int drawDeformedChars(int layerId, int font, int x, int y, ByteSource chars, int length, int clippingWidth, float xScale, float yScale, boolean clip) {
    	final int index = layerIndex(layerId);
    	return layers[index].drawDeformedChars(localIndex(layerId), font, x, y, chars, length, clippingWidth, xScale, yScale, clip);

    }

    @Override
    public void drawVLine(int layerId, int x, int y1, int y2, int mode, boolean clip) {
  
        final int index = layerIndex(layerId);
        layers[index].drawVLine(localIndex(layerId), x, y1, y2, mode, clip);
        
    }

    /**
     * The driver fills the caller's buffer from offset onward, and nothing is copied or converted
     * here.
     */
    @Override
    public void getARGB(int layerId, ByteSource buffer, int offset, int scanLength, int x,
        int y, int width, int height) {
    	final int index = layerIndex(layerId);
    	layers[index].getARGB(localIndex(layerId), buffer, offset, scanLength, x,
		        y, width, height);
        
    }

    @Override
    public int getBacklight(int layerId) {
        final int index = layerIndex(layerId);
        return layers[index].getBacklight(localIndex(layerId));
    }

    @Override
    public char readChar(int address) {
        // Always asks layer 0 and passes the address whole, without splitting it. readInt does the
        // same.
        return layers[0].readChar(address);
    }

    @Override
    public int getContrast(int layerId) {
        final int index = layerIndex(layerId);
        return layers[index].getContrast(localIndex(layerId));
    }

    @Override
    public int getDisplayColor(int layerId, int color) {
        final int index = layerIndex(layerId);
        return layers[index].getDisplayColor(localIndex(layerId), color);
    }

    /**
     * Each layer reports its own height, so two ids with different top bits can give different
     * sizes. getWidth works the same way.
     */
    @Override
    public int getHeight(int layerId) {
        final int index = layerIndex(layerId);
        return layers[index].getHeight(localIndex(layerId));
    }

    @Override
    public int readInt(int address) {
        return layers[0].readInt(address);
    }

    /**
     * Depth, alpha levels and color counts are per driver. They are read from the driver that the
     * id's top bits select.
     */
    @Override
    public int getNbBitsPerPixel(int layerId) {
        final int index = layerIndex(layerId);
        return layers[index].getNbBitsPerPixel(localIndex(layerId));
    }

    @Override
    public int getNumberOfAlphaLevels(int layerId) {
        final int index = layerIndex(layerId);
        return layers[index].getNumberOfAlphaLevels(localIndex(layerId));
    }

    @Override
    public int getNumberOfColors(int layerId) {
        final int index = layerIndex(layerId);
        return layers[index].getNumberOfColors(localIndex(layerId));
    }

    @Override
    public int getWidth(int layerId) {
        final int index = layerIndex(layerId);
        return layers[index].getWidth(localIndex(layerId));
    }

    @Override
    public boolean hasBacklight(int layerId) {
        final int index = layerIndex(layerId);
        return layers[index].hasBacklight(localIndex(layerId));
    }

    @Override
    public boolean isColor(int layerId) {
        final int index = layerIndex(layerId);
        return layers[index].isColor(localIndex(layerId));
    }

    @Override
    public boolean isDoubleBuffered(int layerId) {
        final int index = layerIndex(layerId);
        return layers[index].isDoubleBuffered(localIndex(layerId));
    }

    @Override
    public boolean isShownFlyingImage(int layerId) {
        final int index = layerIndex(layerId);
        return layers[index].isShownFlyingImage(localIndex(layerId));
    }

    @Override
    public int linkOffscreen(int layerId, boolean deferFlush) {
        // The local id returned by the layer is packed with the same layer index, so the caller
        // gets back a global id that the other methods accept. decodeImage, loadImmutableImage,
        // prepareImage, finishImage and openOffscreen do the same.
        return packLayer(layerIndex(layerId), layers[layerIndex(layerId)].linkOffscreen(localIndex(layerId), deferFlush));
    }

    /**
     * Example: layerId 0x20000000 sends local id 0 to layers[2], and a returned local id 9 becomes
     * 0x20000009.
     */
    @Override
    public int decodeImage(int layerId, byte[] data, int offset, int length, int hint) {
        return packLayer(layerIndex(layerId), layers[layerIndex(layerId)].decodeImage(localIndex(layerId), data, offset, length, hint));
    }

    /**
     * Works like the byte-array overload, but the data comes from a ByteSource.
     */
    @Override
    public int decodeImage(int layerId, ByteSource source, int length, int hint) {
        return packLayer(layerIndex(layerId), layers[layerIndex(layerId)].decodeImage(localIndex(layerId), source, length, hint));
    }

    /**
     * keepContentAddress passes through unchanged, and only the returned id is repacked.
     */
    @Override
    public int loadImmutableImage(int layerId, ByteSource source, int length, boolean keepContentAddress) {
        return packLayer(layerIndex(layerId), layers[layerIndex(layerId)].loadImmutableImage(localIndex(layerId), source, length, keepContentAddress));
    }

    @Override
    public int openFlyingImage(int layerId, int imageLayerId, int extent) {
    	final int index = layerIndex(layerId);
    	// imageLayerId and extent are cut to their low 28 bits as well.
    	return layers[index].openFlyingImage(localIndex(layerId), localIndex(imageLayerId), localIndex(extent));
    }

    /**
     * The decoder object passes through untouched, and only the ids are split or repacked.
     */
    @Override
    public int finishImage(Object decoder, int layerId, ByteSource source, int length, boolean releaseOnError) {
        return packLayer(layerIndex(layerId), layers[layerIndex(layerId)].finishImage(decoder, localIndex(layerId),
                source, length, releaseOnError));
    }

    /**
     * The result is packed in the same way as finishImage.
     */
    @Override
    public int prepareImage(Object decoder, int layerId, ByteSource source, int length) {
        return packLayer(layerIndex(layerId), layers[layerIndex(layerId)].prepareImage(decoder, localIndex(layerId), source, length));
    }

    /**
     * For index 8 or above the packed id is negative. For example, index 8 with local id 1 gives
     * 0x80000001, and layerIndex's unsigned shift still recovers 8.
     */
    @Override
    public int openOffscreen(int layerId, int width, int height, boolean hasAlpha) {
        return packLayer(layerIndex(layerId), layers[layerIndex(layerId)].openOffscreen(localIndex(layerId), width, height, hasAlpha));
    }

    @Override
    public int readPixel(int layerId, int x, int y, boolean includeAlpha) {
        // The result is returned as the layer gave it, without being packed with a layer index.
        // readPixel(layerId, x, y) does the same.
        return layers[layerIndex(layerId)].readPixel(localIndex(layerId),
                x, y, includeAlpha);
    }

    /**
     * Works like the four-argument overload, without the alpha choice.
     */
    @Override
    public int readPixel(int layerId, int x, int y) {
        return layers[layerIndex(layerId)].readPixel(localIndex(layerId), x, y);
    }

    @Override
    public int readPixel(com.fenreren.selroTra.Sized offscreen, int nativeId, int x, int y, boolean includeAlpha) {
        return defaultLayer.readPixel(offscreen, nativeId, x, y, includeAlpha);
    }

    /**
     * The color, filter operand and filter mode reach the chosen driver unchanged.
     */
    @Override
    public void setAvailableColor(int layerId, int color, int filterOperand, int filterMode) {
    	final int index = layerIndex(layerId);
    	layers[index].setAvailableColor(localIndex(layerId), color, filterOperand, filterMode);
    }

    @Override
    public void setBackgroundColor(int layerId, int color, boolean enabled) {
        layers[layerIndex(layerId)].setBackgroundColor(localIndex(layerId), color, enabled);
    }

    /**
     * The font id is not split here. Only layerId loses its top bits.
     */
    @Override
    public void setBrush(int layerId, int font, char character) {
        layers[layerIndex(layerId)].setBrush(localIndex(layerId), font, character);
    }

    @Override
    public void setBacklight(int layerId, int backlight) {
        layers[layerIndex(layerId)].setBacklight(localIndex(layerId), backlight);
    }

    @Override
    public void setClipRect(int layerId, int x, int y, int width, int height) {
  
        final int index = layerIndex(layerId);
        layers[index].setClipRect(localIndex(layerId), x, y, width, height);
        
    }

    @Override
    public void setContrast(int layerId, int contrast) {
        final int index = layerIndex(layerId);
        layers[index].setContrast(localIndex(layerId), contrast);
    }

    @Override
    public void setEllipsis(int layerId, boolean enabled) {
        final int index = layerIndex(layerId);
        layers[index].setEllipsis(localIndex(layerId), enabled);

    }

    @Override
    public void updateDirtyRows(com.fenreren.selroTra.Sized offscreen, int yMin, int yMax) {
        defaultLayer.updateDirtyRows(offscreen, yMin, yMax);

    }

    @Override
    public void setFlyingImagePosition(int layerId, int x, int y) {
        final int index = layerIndex(layerId);
        layers[index].setFlyingImagePosition(localIndex(layerId), x, y);
    }

    @Override
    public void showFlyingImage(int layerId, boolean visible) {
        final int index = layerIndex(layerId);
        layers[index].showFlyingImage(localIndex(layerId), visible);
    }

    /**
     * The layersMode flag passes through unchanged to the driver chosen by the id.
     */
    @Override
    public void prepareFlushMode(int layerId, boolean layersMode) {
        final int index = layerIndex(layerId);
        layers[index].prepareFlushMode(localIndex(layerId), layersMode);
    }

    @Override
    public void setLayerBackgroundColor(int layerId, int color) {
        final int index = layerIndex(layerId);
        layers[index].setLayerBackgroundColor(localIndex(layerId), color);

    }

    @Override
    public boolean setLayer(int layerId, int offscreenId, int x, int y, int scale, int scaleX, int scaleY, int width, int height, int minX, int minY) {
        final int index = layerIndex(layerId);
        // offscreenId is cut to its low 28 bits too.
        return layers[index].setLayer(localIndex(layerId), localIndex(offscreenId), x, y, scale, scaleX, scaleY, width, height, minX, minY);

    }

    /**
     * Flushes one driver only. Other layers are not touched.
     */
    @Override
    public void layersFlush(int layerId) {
        layers[layerIndex(layerId)].layersFlush(localIndex(layerId));
    }

    /**
     * Only the id is split. The points array and its length pass through unchanged.
     */
    @Override
    public boolean drawPolygon(int layerId, int[] points, int length, int mode, boolean clip) {
        return layers[layerIndex(layerId)].drawPolygon(
                localIndex(layerId), points, length, mode, clip);
    }

    /**
     * Same routing as the int[] overload, with the points read from a ByteSource.
     */
    @Override
    public boolean drawPolygon(int layerId, ByteSource points, int length, int mode, boolean clip) {
        return layers[layerIndex(layerId)].drawPolygon(
                localIndex(layerId), points, length, mode, clip);

    }

    /**
     * Only layers[0] is asked, so the limit reported is the first driver's, whatever the other
     * layers allow.
     */
    @Override
    public int getFillPolygonMaxEdges() {
        return layers[0].getFillPolygonMaxEdges();

    }

    @Override
    public void drawDeformedImage(int srcLayerId, int destLayerId, ByteSource points, boolean clip) {
        // destLayerId is cut to its low 28 bits too, and the int[] overload does the same.
        layers[layerIndex(srcLayerId)].drawDeformedImage(localIndex(srcLayerId),
                localIndex(destLayerId), points, clip);

    }

    @Override
    public void drawDeformedImage(int srcLayerId, int destLayerId, int[] points, boolean clip) {
        layers[layerIndex(srcLayerId)].drawDeformedImage(localIndex(srcLayerId),
                localIndex(destLayerId), points, clip);
    }

    /**
     * This overload routes by id, unlike drawPixel with a Sized offscreen, which always uses
     * defaultLayer.
     */
    @Override
    public void drawPixel(int layerId, int x, int y, boolean clip) {
        layers[layerIndex(layerId)].drawPixel(localIndex(layerId), x, y, clip);
    }

    /**
     * Returns the driver that an id's top 4 bits select.
     */
    private DisplayDriver getLayer(int layerId) {
        return layers[layerIndex(layerId)];
    }
    
    /**
     * Uses an unsigned shift, so the index is 0 to 15 even when bit 31 is set. For example,
     * 0xF0000000 gives 15, where a signed shift would give -1.
     */
    private int layerIndex(int id) {
    	return id >>> LAYER_SHIFT;
    }
    /**
     * Example: 0x30000005 & 0x0FFFFFFF gives 5. For layer 0, the local id is the same number as
     * the global id.
     */
    private int localIndex(int id) {
    	return id & LOCAL_ID_MASK;
    }
    /**
     * Reverses layerIndex and localIndex. Index 3 with local id 5 gives 0x30000005, and splitting
     * that gives back 3 and 5.
     */
    private int packLayer(int index, int localId) {
    	// localId is not masked, so it must lie in 0 to 0x0FFFFFFF or its high bits merge into the
    	// layer index. A result of -1 stays -1 whatever the index.
    	return (index << LAYER_SHIFT) | localId;
    }
}
