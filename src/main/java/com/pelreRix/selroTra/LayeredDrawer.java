package com.pelreRix.selroTra;

import selroTra.selroTra.ByteSource;

/**
 * Dispatches each call to one of several layers: the top bits of an id select
 * the layer, the low bits are the id inside that layer.
 */
public class LayeredDrawer extends BaseDrawer {

    /**
     * An id carries the layer index in bits 28 to 31 and the local id in bits 0 to 27, so at most
     * 16 layers can be addressed. For example, 0x30000005 is local id 5 in layer 3.
     */
    public static final int LAYER_SHIFT = 0x1C;
    public static final int OFFSET_MASK = 0x0FFFFFFF;
    /**
     * Indexed by the top four bits of an id. An index of layers.length or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private DisplayDriver[] layers;
    private DisplayDriver overlay;

    public LayeredDrawer(DisplayDriver[] layers) {
        // Stores the caller's array itself, so later changes to its entries are seen here. The
        // overlay, which takes the calls that name no layer, is the first driver.
        this.layers = layers;
        this.overlay = layers[0];
    }
    
    @Override public boolean isDisplayReady(int id)
    {
        // Here the id indexes the array as given, without being split, and that driver is asked
        // about its own index 0.
        return layers[id].isDisplayReady(0);
    }
    
    @Override
    public int getLayerCount() {
        return layers.length;
    }

    @Override
    public com.fenreren.selroTra.Sized getLayerInfo(int layerId) {
        // Always returns null.
        return null;
    }

    @Override
    public final void selectLayer(int layerId) {
        // The layer index picks the driver and only the low 28 bits are passed on. Every method
        // below that takes a packed id follows this pattern unless noted.
        final int l = layerIndex(layerId);
        layers[l].selectLayer(localIndex(layerId));
    }

    @Override
    public void setFrozen(int layerId, boolean freeze) {
        int l = layerIndex(layerId);
        layers[l].setFrozen(localIndex(layerId), freeze);
    }

    @Override
    public void setLocked(int layerId, boolean locked) {
        int l = layerIndex(layerId);
        layers[l].setLocked(localIndex(layerId), locked);

    }

    @Override
    public void drawPixel(com.fenreren.selroTra.Sized layerInfo, int startOffset, int lineOffset, int counter, int lineCount, boolean i) {
        // Goes to overlay rather than to an entry of layers. computeLayerInfo and updateDirtyRows do
        // the same.
        overlay.drawPixel(layerInfo, startOffset, lineOffset, counter, lineCount, i);

    }

    @Override
    public void close() {

    }

    @Override
    public void enableLayer(int layerId) {
        int l = layerIndex(layerId);
        layers[l].enableLayer(localIndex(layerId));
    }

    @Override
    public void resetLayer(int layerId) {
        int l = layerIndex(layerId);
        layers[l].resetLayer(localIndex(layerId));
    }

    @Override
    public int getLayerWidth(int layerId) {
        int l = layerIndex(layerId);
        return layers[l].getLayerWidth(localIndex(layerId));
    }

    @Override
    public boolean configureLayer(int layerId, int value, int settings, int priority, int layerWidth, int layerHeight, int format, int flags, int address, int strideA, int strideB, int strideC, int strideD) {
    	int l = layerIndex(layerId);
    	return layers[l].configureLayer(localIndex(layerId), value, settings, priority, layerWidth, localIndex(layerHeight), format, flags, address, strideA, strideB, strideC, strideD);
    }

    @Override
    public void copyTile(int srcLayerId, int srcMinX, int srcMinY, int dstX, int dstY, int width, int height, int opacity, boolean enabled) {
        final int l = layerIndex(srcLayerId);
        layers[l].copyTile(localIndex(srcLayerId), srcMinX, srcMinY, dstX, dstY, localIndex(width), height, opacity, enabled);
    }

    @Override
    public void drawTiles(int destinationAddressOffset, int targetLineOffset, int count, int idx, int idy, int srcPixelColor, int alpha,
        int rectX, boolean swapFlag) {
        final int d = layerIndex(destinationAddressOffset);
        layers[d].drawTiles(localIndex(destinationAddressOffset), targetLineOffset, count, idx, idy,
            srcPixelColor, alpha, rectX, swapFlag);
        
    }

    @Override
    public void drawBuffer(int i, ByteSource array, int width, int height, int x, int y, int size, int strideDst,
               boolean boo) {
        final int l = layerIndex(i);
        layers[l].drawBuffer(localIndex(i), array, width, height, x, y, size, strideDst, boo);
    }

    @Override
    public void drawOutline(int numberOfLayer, int noLayer, int currentA, int currentB, int currentC,
        boolean i) {
  
        final int l = layerIndex(numberOfLayer);
        layers[l].drawOutline(localIndex(numberOfLayer), noLayer, currentA, currentB, currentC, i);
    }


    @Override
    public void drawFrame(int offsetY, int currentAddressA, int currentAddressB, int currentC, int currentD, int matrix,
        boolean isNegative) {
        final int d = layerIndex(offsetY);
        layers[d].drawFrame(localIndex(offsetY), currentAddressA, currentAddressB, currentC, currentD, matrix,
            isNegative);
    }

    @Override
    public void drawLine(int numberOfLayer, int startX, int k, int y, int x, int stride, boolean g) {
  
        final int l = layerIndex(numberOfLayer);
        layers[l].drawLine(localIndex(numberOfLayer), startX, k, y, x, stride, g);
    }

    @Override
    public void drawEllipse(int currentA, int currentB, int opacity, int bytes, int width,
        boolean i) {
        final int d = layerIndex(currentA);
        layers[d].drawEllipse(localIndex(currentA), currentB, opacity, bytes, width, i);
    }

    @Override
    public void renderSprite(int numberOfMipMaps, int offset, int currentA, int currentB, int currentC, int currentD,
        int i, int depth, int j, boolean h, boolean hasAlpha) {
        final int d = layerIndex(numberOfMipMaps);
        // i is also cut to its low 28 bits. Its top bits are dropped, not used to choose a layer.
        layers[d].renderSprite(localIndex(numberOfMipMaps), offset, currentA, currentB, currentC, currentD,
            localIndex(i), depth, j, h, hasAlpha);
        
    }

    @Override
    public void drawPolygon(int i, int red, int p2size, int red2, int j, int currentLeftX,
        boolean isNegative) {
  
        final int l = layerIndex(i);
        layers[l].drawPolygon(localIndex(i), red, p2size, red2, j, currentLeftX, isNegative);
        
    }

    @Override
    public void drawMesh(int i, int currentSize, int arcRadiusX, int arcRadiusY, int currentLeftY, int lower,
        int arcStartAngle, int arcEndAngle, boolean selected) {
  
        final int l = layerIndex(i);
        layers[l].drawMesh(localIndex(i), currentSize, arcRadiusX, arcRadiusY, currentLeftY, lower, arcStartAngle, arcEndAngle, selected);
        
    }

    @Override
    public int drawText(int i, int g, int offset, int value, char[] text, boolean forward) {
    	final int d = layerIndex(i);
    	return layers[d].drawText(localIndex(i), g, offset, value, text, forward);
    }

    @Override
    public int drawTextBytes(int sourceType, int sourceTypeSrc, int sourceTypeDst, int scaleFactor, ByteSource sourceValue, int sourceValueSrc, int offset, boolean isLong) {
    	final int s = layerIndex(sourceType);
    	return layers[s].drawTextBytes(localIndex(sourceType), sourceTypeSrc, sourceTypeDst, scaleFactor, sourceValue, sourceValueSrc, offset, isLong);

    }

    @Override
    public int drawTextScaled(int colorIntensity, int promoteIntToLong, int colorMode, int colorArgb, ByteSource src, int srcOffset, int srcWidth, float alpha, float blueAlpha, boolean useLookupTable) {
    	final int p = layerIndex(colorIntensity);
    	return layers[p].drawTextScaled(localIndex(colorIntensity), promoteIntToLong, colorMode, colorArgb, src, srcOffset, srcWidth, alpha, blueAlpha, useLookupTable);

    }

    @Override
    public void drawArc(int predecessorId, int ax2, int leftmostX, int leftmostY, int segmentCount, boolean k) {
  
        final int l = layerIndex(predecessorId);
        layers[l].drawArc(localIndex(predecessorId), ax2, leftmostX, leftmostY, segmentCount, k);
        
    }

    @Override
    public void drawImage(int currentAddressA, ByteSource source, int currentAddressB, int currentAddressC, int currentA,
        int currentB, int currentC, int currentD) {
    	final int p = layerIndex(currentAddressA);
    	layers[p].drawImage(localIndex(currentAddressA), source, currentAddressB, currentAddressC, currentA,
		        currentB, currentC, currentD);
        
    }

    @Override
    public int getLayerCapacity(int layerId) {
        final int l = layerIndex(layerId);
        return layers[l].getLayerCapacity(localIndex(layerId));
    }

    @Override
    public char getSymbol(int layerId) {
        // Always asks layer 0 and passes the id whole, without splitting it. getFlags does the
        // same.
        final int l = 0;
        return layers[l].getSymbol(layerId);
    }

    @Override
    public int getLayerPriority(int layerId) {
        final int l = layerIndex(layerId);
        return layers[l].getLayerPriority(localIndex(layerId));
    }

    @Override
    public int getStride(int layerId, int addressRegion) {
        final int l = layerIndex(layerId);
        return layers[l].getStride(localIndex(layerId), addressRegion);
    }

    @Override
    public int getLayerHeight(int layerId) {
        final int l = layerIndex(layerId);
        return layers[l].getLayerHeight(localIndex(layerId));
    }

    @Override
    public int getFlags(int layerId) {
        final int l = 0;
        return layers[l].getFlags(layerId);
    }

    @Override
    public int getLayerOffset(int layerId) {
        final int l = layerIndex(layerId);
        return layers[l].getLayerOffset(localIndex(layerId));
    }

    @Override
    public int getMaskOf(int layerId) {
        final int l = layerIndex(layerId);
        return layers[l].getMaskOf(localIndex(layerId));
    }

    @Override
    public int getBitsOf(int layerId) {
        final int l = layerIndex(layerId);
        return layers[l].getBitsOf(localIndex(layerId));
    }

    @Override
    public int getLayerOrder(int layerId) {
        final int l = layerIndex(layerId);
        return layers[l].getLayerOrder(localIndex(layerId));
    }

    @Override
    public boolean isTransparent(int layerId) {
        final int l = layerIndex(layerId);
        return layers[l].isTransparent(localIndex(layerId));
    }

    @Override
    public boolean hasLayer(int layerId) {
        final int l = layerIndex(layerId);
        return layers[l].hasLayer(localIndex(layerId));
    }

    @Override
    public boolean isAlpha(int layerId) {
        final int l = layerIndex(layerId);
        return layers[l].isAlpha(localIndex(layerId));
    }

    @Override
    public boolean isLayerShown(int layerId) {
        final int l = layerIndex(layerId);
        return layers[l].isLayerShown(localIndex(layerId));
    }

    @Override
    public int createLayer(int layerId, boolean p1) {
        // The local id returned by the layer is packed with the same layer index, so the caller
        // gets back a global id that the other methods accept. The write methods and
        // createLayerWithSize do the same.
        return packLayer(layerIndex(layerId), layers[layerIndex(layerId)].createLayer(localIndex(layerId), p1));
    }

    @Override
    public int writeBytes(int layerId, byte[] data, int offset, int length, int type) {
        return packLayer(layerIndex(layerId), layers[layerIndex(layerId)].writeBytes(localIndex(layerId), data, offset, length, type));
    }

    @Override
    public int writeStream(int layerId, ByteSource source, int offset, int length) {
        return packLayer(layerIndex(layerId), layers[layerIndex(layerId)].writeStream(localIndex(layerId), source, offset, length));
    }

    @Override
    public int writeStreamFlag(int streamId, ByteSource data, int offset, boolean length) {
        return packLayer(layerIndex(streamId), layers[layerIndex(streamId)].writeStreamFlag(localIndex(streamId), data, offset, length));
    }

    @Override
    public int getCharWidth(int layerId, int offset, int i) {
    	final int o = layerIndex(layerId);
    	// offset and i are cut to their low 28 bits as well.
    	return layers[o].getCharWidth(localIndex(layerId), localIndex(offset), localIndex(i));
    }

    @Override
    public int writeObjectFlag(Object o, int layerId, ByteSource p1, int offset, boolean i) {
        return packLayer(layerIndex(layerId), layers[layerIndex(layerId)].writeObjectFlag(o, localIndex(layerId),
                p1, offset, i));
    }

    @Override
    public int writeObject(Object o, int layerId, ByteSource p1, int offset) {
        return packLayer(layerIndex(layerId), layers[layerIndex(layerId)].writeObject(o, localIndex(layerId), p1, offset));
    }

    @Override
    public int createLayerWithSize(int layerId, int size, int align, boolean i) {
        return packLayer(layerIndex(layerId), layers[layerIndex(layerId)].createLayerWithSize(localIndex(layerId), size, align, i));
    }

    @Override
    public int findNearest(int layerId, int x, int y, boolean isValid) {
        // The result is returned as the layer gave it, without being packed with a layer index.
        // computeIndex does the same.
        return layers[layerIndex(layerId)].findNearest(localIndex(layerId),
                x, y, isValid);
    }

    @Override
    public int computeIndex(int layerId, int x, int y) {
        return layers[layerIndex(layerId)].computeIndex(localIndex(layerId), x, y);
    }

    @Override
    public int computeLayerInfo(com.fenreren.selroTra.Sized some2DSurface, int x, int y, int size, boolean found) {
        return overlay.computeLayerInfo(some2DSurface, x, y, size, found);
    }

    @Override
    public void fillRegion(int layerId, int x, int y, int size) {
    	final int f = layerIndex(layerId);
    	layers[f].fillRegion(localIndex(layerId), x, y, size);
    }

    @Override
    public void setPixelFlag(int layerId, int x, boolean y) {
        layers[layerIndex(layerId)].setPixelFlag(localIndex(layerId), x, y);
    }

    @Override
    public void setPixelChar(int layerId, int x, char y) {
        layers[layerIndex(layerId)].setPixelChar(localIndex(layerId), x, y);
    }

    @Override
    public void setSize(int layerId, int size) {
        layers[layerIndex(layerId)].setSize(localIndex(layerId), size);
    }

    @Override
    public void drawRect(int whereAreH, int arc, int nearFieldA, int nearFieldB, int nearFieldC) {
  
        final int d = layerIndex(whereAreH);
        layers[d].drawRect(localIndex(whereAreH), arc, nearFieldA, nearFieldB, nearFieldC);
        
    }

    @Override
    public void setOrigin(int layerId, int size) {
        final int o = layerIndex(layerId);
        layers[o].setOrigin(localIndex(layerId), size);
    }

    @Override
    public void setDirty(int layerId, boolean dirty) {
        final int o = layerIndex(layerId);
        layers[o].setDirty(localIndex(layerId), dirty);

    }

    @Override
    public void updateDirtyRows(com.fenreren.selroTra.Sized someSystem, int x, int y) {
        overlay.updateDirtyRows(someSystem, x, y);

    }

    @Override
    public void setRegion(int layerId, int enabled, int visible) {
        final int o = layerIndex(layerId);
        layers[o].setRegion(localIndex(layerId), enabled, visible);
    }

    @Override
    public void setVisible(int layerId, boolean visible) {
        final int o = layerIndex(layerId);
        layers[o].setVisible(localIndex(layerId), visible);
    }

    @Override
    public void setEnabled(int layerId, boolean enabled) {
        final int o = layerIndex(layerId);
        layers[o].setEnabled(localIndex(layerId), enabled);
    }

    @Override
    public void setMode(int layerId, int p1) {
        final int n = layerIndex(layerId);
        layers[n].setMode(localIndex(layerId), p1);

    }

    @Override
    public boolean testRegion(int layerId, int offset, int x, int y, int scale, int scaleX, int scaleY, int width, int height, int minX, int minY) {
        final int n = layerIndex(layerId);
        // offset is cut to its low 28 bits too.
        return layers[n].testRegion(localIndex(layerId), localIndex(offset), x, y, scale, scaleX, scaleY, width, height, minX, minY);

    }

    @Override
    public void unlockLayer(int layerId) {
        layers[layerIndex(layerId)].unlockLayer(localIndex(layerId));
    }

    @Override
    public boolean readPixels(int layerId, int[] src, int currentLineA, int currentLineB, boolean isFloat) {
        return layers[layerIndex(layerId)].readPixels(
                localIndex(layerId), src, currentLineA, currentLineB, isFloat);
    }

    @Override
    public boolean readBytes(int layerId, ByteSource dst, int offset, int size, boolean isFloat) {
        return layers[layerIndex(layerId)].readBytes(
                localIndex(layerId), dst, offset, size, isFloat);

    }

    @Override
    public int getScreenCount() {
        // Reports only layer 0's count, not a total over all layers.
        final int n = 0;
        return layers[n].getScreenCount();

    }

    @Override
    public void writeBuffer(int layerId, int offset, ByteSource source, boolean position) {
        // offset is cut to its low 28 bits too, and fillIntArray does the same.
        layers[layerIndex(layerId)].writeBuffer(localIndex(layerId),
                localIndex(offset), source, position);

    }

    @Override
    public void fillIntArray(int layerId, int offset, int[] z, boolean color) {
        layers[layerIndex(layerId)].fillIntArray(localIndex(layerId),
                localIndex(offset), z, color);
    }

    @Override
    public void clipRegion(int layerId, int destOffset, int i, boolean destIsArray) {
        layers[layerIndex(layerId)].clipRegion(localIndex(layerId), destOffset, i, destIsArray);
    }

    private DisplayDriver getLayer(int layerId) {
        return layers[layerIndex(layerId)];
    }
    
    private int layerIndex(int id) {
    	// The unsigned shift keeps the index in 0 to 15 even when bit 31 is set. For example,
    	// 0xF0000001 gives 15.
    	return id >>> LAYER_SHIFT;
    }
    private int localIndex(int id) {
    	// For example, 0x30000005 gives 5.
    	return id & OFFSET_MASK;
    }
    private int packLayer(int index, int offset) {
    	// offset is not masked, so it must lie in 0 to 0x0FFFFFFF or its high bits merge into the
    	// layer index. A result of -1 stays -1 whatever the index.
    	return (index << LAYER_SHIFT) | offset;
    }
}
