package com.pelreRix.bosStackC;

import selroTra.selroTra.selroTra.ByteAccess;
import selroTra.selroTra.Memory;
import selroTra.selroTra.ByteSource;

import com.pelreRix.selroTra.BitUtil;
import com.pelreRix.selroTra.bosStackF.DisplayBackend;

import ej.duik.Display;

/**
 * Adapts DisplayBackend calls onto a Display. Most methods forward unchanged. isBigEndian sets the
 * byte order for getInt, getChar(int) and the flag passed with loaded images.
 */
public class DisplayAdapter implements DisplayBackend {

    public Display display;

    public boolean isBigEndian;

    public DisplayAdapter(Display display, boolean isBigEndian) {
        this.display = display;
        this.isBigEndian = isBigEndian;
    }

    @Override
    public int getMaxOffscreens() {
        return -1;
    }

    @Override
    public int getMaxFlyingImages() {
        return -1;
    }

    @Override
    public int getMaxFontFiles() {
        return 10;// 10 max font files
    }

    @Override
    public int getMaxFillPolygonEdges() {
        return 16;// 16 max polygon edges
    }

    @Override
    public void backlightOn(boolean on) {
        display.backlightOn(on);
    }

    @Override
    public boolean hasBacklight() {
        return display.hasBacklight();
    }

    @Override
    public void close() {
        display.close();
    }

    @Override
    public void closeOffScreen(int offscreenId) {
        display.closeOffscreen(offscreenId);
    }

    @Override
    public void copyAreaNative(int screenId, int offId, int srcX, int srcY,
            int dstX, int dstY, int width, int height) {
        display.copyAreaNative(screenId, offId, srcX, srcY, dstX, dstY, width,
                height);
    }

    @Override
    public void copyPixelNative(int screenId, int offId, int srcX, int srcY,
            int dstX, int dstY) {
        display.copyPixelNative(screenId, offId, srcX, srcY, dstX, dstY);
    }

    @Override
    public void dispose() {
    }

    @Override
    public void drawPixelNative(int screenId, int offId, int x, int y) {
        display.drawPixelNative(screenId, offId, x, y);
    }

    @Override
    public void drawRectNative(int screenId, int offId, int x, int y,
            int width, int height) {
        display.drawRectNative(screenId, offId, x, y, width, height);
    }

    @Override
    public void drawRegularRectangularDeformedImageAlgorithm(int screenId,
            int offId, int x, int y, int width, int height, int cx0, int xy0,
            int cx, int cy, int cx1) {
        display.drawRegularRectangularDeformedImageAlgorithm(screenId, offId, x,
                y, width, height, cx0, xy0, cx, cy, cx1);
    }

    @Override
    public void fillRectNative(int screenId, int offId, int x, int y, int width,
            int height) {
        display.fillRectNative(screenId, offId, x, y, width, height);
    }

    @Override
    public void flushScreen(int x, int y) {
        display.flushScreen(x, y);
    }

    @Override
    public int getBacklight() {
        return display.getBacklight();
    }

    @Override
    public int getContrast() {
        return display.getContrast();
    }

    @Override
    public byte getFontAlphaAdjustment(int i) {
        // Every index gets an adjustment of 0.
        return 0;
    }

    @Override
    public int getDisplayColor(int offscreenId) {
        return display.getDisplayColor(offscreenId);
    }

    @Override
    public int getNbBitsPerPixel() {
        return display.getNbBitsPerPixel();
    }

    @Override
    public int getNumberOfColors() {
        return display.getNumberOfColors();
    }

    @Override
    public int getOffscreenId() {
        return display.getOffscreenId();
    }

    @Override
    public boolean initialize() {
        // There is no setup step, so initialization always succeeds.
        return true;
    }

    @Override
    public boolean isColor() {
        return display.isColor();
    }

    @Override
    public boolean isDoubleBuffered() {
        return display.isDoubleBuffered();
    }

    @Override
    public int loadImmutableImage(ByteSource sourceBuffer, int size) {
        // sourceBuffer starts with width and height, followed by the format
        // byte and a second header byte; the pixel data is copied into a new array
        boolean isBigEndianForShort = this.isBigEndian;
        // Width and height are always read high byte first (swap is true), whatever isBigEndian
        // says.
        char width = DisplayAdapter.getChar(sourceBuffer, 0, true);
        char height = DisplayAdapter
                .getChar(sourceBuffer, 2, true);
        byte bitsPerPixel = ByteAccess.readByte(sourceBuffer, 4);
        byte secondByte = ByteAccess.readByte(sourceBuffer, 5);
        int headerSize;
        int shift = 2;

        // The format byte sets the header length: -1 gives 8 bytes, 0 gives 16 and 1 gives 12. Any
        // other value returns -3, the same value as ResultCodes.INVALID.
        switch (bitsPerPixel) {
        case -1:
            headerSize = (8 * Byte.SIZE) / Byte.SIZE;
            shift = 0; // nothing to shift
            break;
        case 0:
            headerSize = (16 * Byte.SIZE) / Byte.SIZE;
            break;
        case 1:
            headerSize = (12 * Byte.SIZE) / Byte.SIZE;
            break;
        default:
            return -3;
        }

        // Copy from index headerSize - shift up to the end of the data
        byte[] widthAndHeight = new byte[size - headerSize + shift];
        // Copying starts shift bytes before the end of the header, so the array keeps two leading
        // slots for the format and second byte. For example, format 0 with size 100 copies 86
        // bytes starting at getStart() + 14. A size smaller than headerSize - shift makes the
        // array length negative.
        int offset = sourceBuffer.getAddress() + headerSize - shift;
        int i = widthAndHeight.length;
        // Copies from the last index down to 0.
        while (--i >= 0) {
            widthAndHeight[i] = sourceBuffer.getByte(offset + i);
        }
        // For formats 0 and 1 the two leading bytes are replaced, so the Display receives the
        // format and second byte ahead of the pixel data. Format -1 passes pixel data only.
        if (bitsPerPixel != -1) {
            widthAndHeight[0] = bitsPerPixel;
            widthAndHeight[1] = secondByte;
        }

        return display.loadImmutableImage(width, height, widthAndHeight,
                isBigEndianForShort);
    }

    @Override
    public int getImmutableImageContentAddress(int imageId) {
        // Always 0, for every image id.
        return 0;
    }

    @Override
    public int openOffScreen(int width, int height) {
        return display.openOffscreen(width, height);
    }

    @Override
    public int readPixel(int x, int y, int screenId) {
        return display.readPixel(x, y, screenId);
    }

    @Override
    public void setBacklight(int duty) {
        display.setBacklight(duty);
    }

    @Override
    public void setContrast(int contrastValue) {
        display.setContrast(contrastValue);
    }

    /**
     * With swap set, the byte at offset is the high byte; otherwise the byte at offset + 1 is. The
     * masks stop sign extension of negative bytes, so bytes 0x01, 0x80 with swap give 0x0180.
     */
    public static char getChar(ByteSource source, int offset, boolean swap) {
        char result;
        if (swap) {
            result = (char) ((ByteAccess.readByte(source, offset) << 8) & 0xFF00);
            result |= ByteAccess.readByte(source, offset + 1) & 0x00FF;
        } else {
            result = (char) ((ByteAccess.readByte(source, offset + 1) << 8) & 0xFF00);
            result |= ByteAccess.readByte(source, offset) & 0x00FF;
        }
        return result;
    }

    @Override
    public void setFilter(int filterId, int operand1, int operand2) {
        display.setFilter(filterId, operand1, operand2);
    }

    @Override
    public int getFilter(int filterId, boolean operand1AsResult) {
        return display.getFilter(filterId, operand1AsResult);
    }

    @Override
    public void waitFlush() {
    }

    @Override
    public int getInt(int intAddress) {
        // Reads 4 bytes at an absolute address in Memory.getInstance(). The order flag passed is the
        // negation of isBigEndian.
        return BitUtil.readIntOrdered(new ByteSource(intAddress, intAddress+4,
                Memory.getInstance()), 0, !isBigEndian);
    }

    @Override
    public char getChar(int charAddress) {
        // Same as getInt but over 2 bytes.
        return BitUtil.readCharOrdered(new ByteSource(charAddress, charAddress+2,
                Memory.getInstance()), 0, !isBigEndian);
    }

    @Override
    public int getLcdHeight(boolean portrait) {
        // The orientation flag is ignored
        return display.getHeight(0);
    }

    @Override
    public int getLcdWidth(boolean portrait) {
        // The orientation flag is ignored
        return display.getWidth(0);
    }

    @Override
    public void resize() {
    }

    @Override
    public boolean prepareFlushMode(boolean flushMode) {
        // The Display's outcome is not checked; this always returns true.
        display.prepareFlushMode(flushMode);
        return true;
    }

    @Override
    public void setLayerBackgroundColor(int pixel) {
        display.setLayerBackgroundColor(pixel);
    }

    @Override
    public boolean setLayer(int index, int x, int y, int width, int height,
            int cx0, int xy0, int cx, int cy, int cx1) {
        return display.setLayer(index, x, y, width, height,
                cx0, xy0, cx, cy, cx1);
    }

    @Override
    public void layersFlush() {
        display.layersFlush();
    }

}
