package com.pelreRix.bosStackC;

import selroTra.selroTra.selroTra.ByteAccess;
import selroTra.selroTra.Memory;
import selroTra.selroTra.ByteSource;

import com.fenreren.selroTra.ResultCodes;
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
    public void copyAreaNative(int srcId, int srcX, int srcY, int width,
            int height, int dstId, int dstX, int dstY) {
        display.copyAreaNative(srcId, srcX, srcY, width, height, dstId, dstX,
                dstY);
    }

    @Override
    public void copyPixelNative(int srcId, int srcX, int srcY, int dstId,
            int dstX, int dstY) {
        display.copyPixelNative(srcId, srcX, srcY, dstId, dstX, dstY);
    }

    @Override
    public void dispose() {
    }

    @Override
    public void drawPixelNative(int id, int x, int y, int argb) {
        display.drawPixelNative(id, x, y, argb);
    }

    @Override
    public void drawRectNative(int id, int x1, int y1, int x2,
            int y2, int color) {
        display.drawRectNative(id, x1, y1, x2, y2, color);
    }

    @Override
    public void drawRegularRectangularDeformedImageAlgorithm(int srcId,
            int dstId, int startU, int startV, int minX, int minY, int maxX, int maxY,
            int stepU, int stepV, int shift) {
        display.drawRegularRectangularDeformedImageAlgorithm(srcId, dstId, startU,
                startV, minX, minY, maxX, maxY, stepU, stepV, shift);
    }

    @Override
    public void fillRectNative(int id, int x1, int y1, int x2, int y2,
            int color) {
        display.fillRectNative(id, x1, y1, x2, y2, color);
    }

    @Override
    public void flushScreen(int firstRow, int lastRow) {
        display.flushScreen(firstRow, lastRow);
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
    public byte getFontAlphaAdjustment(int bitsPerPixel) {
        // Fonts of every bpp get an adjustment of 0.
        return 0;
    }

    @Override
    public int getDisplayColor(int color) {
        return display.getDisplayColor(color);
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
        // byte and a second header byte; the pixel data is copied into a new array.
        // Width and height are always read high byte first (bigEndian is true), whatever
        // isBigEndian says.
        char width = getChar(sourceBuffer, 0, true);
        char height = getChar(sourceBuffer, 2, true);
        byte format = ByteAccess.readByte(sourceBuffer, 4);
        byte secondByte = ByteAccess.readByte(sourceBuffer, 5);
        int headerSize;
        int leadingSlots = 2;

        // The format byte sets the header length: -1 gives 8 bytes, 0 gives 16 and 1 gives 12. Any
        // other value returns ResultCodes.INVALID.
        switch (format) {
        case -1:
            headerSize = 8;
            leadingSlots = 0;
            break;
        case 0:
            headerSize = 16;
            break;
        case 1:
            headerSize = 12;
            break;
        default:
            return ResultCodes.INVALID;
        }

        // Copy from index headerSize - leadingSlots up to the end of the data
        byte[] data = new byte[size - headerSize + leadingSlots];
        // Copying starts leadingSlots bytes before the end of the header, so the array keeps two
        // leading slots for the format and second byte. For example, format 0 with size 100
        // copies 86 bytes starting at getAddress() + 14. A size smaller than
        // headerSize - leadingSlots makes the array length negative.
        int offset = sourceBuffer.getAddress() + headerSize - leadingSlots;
        int i = data.length;
        // Copies from the last index down to 0.
        while (--i >= 0) {
            data[i] = sourceBuffer.getByte(offset + i);
        }
        // For formats 0 and 1 the two leading bytes are replaced, so the Display receives the
        // format and second byte ahead of the pixel data. Format -1 passes pixel data only.
        if (format != -1) {
            data[0] = format;
            data[1] = secondByte;
        }

        return display.loadImmutableImage(width, height, data,
                isBigEndian);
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
    public int readPixel(int id, int x, int y) {
        return display.readPixel(id, x, y);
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
     * With bigEndian set, the byte at offset is the high byte; otherwise the byte at offset + 1 is.
     * The masks stop sign extension of negative bytes, so bytes 0x01, 0x80 with bigEndian give
     * 0x0180.
     */
    public static char getChar(ByteSource source, int offset, boolean bigEndian) {
        char result;
        if (bigEndian) {
            result = (char) ((ByteAccess.readByte(source, offset) << 8) & 0xFF00);
            result |= ByteAccess.readByte(source, offset + 1) & 0x00FF;
        } else {
            result = (char) ((ByteAccess.readByte(source, offset + 1) << 8) & 0xFF00);
            result |= ByteAccess.readByte(source, offset) & 0x00FF;
        }
        return result;
    }

    @Override
    public void setFilter(int id, int operand, int mode) {
        display.setFilter(id, operand, mode);
    }

    @Override
    public int getFilter(int id, boolean operand) {
        return display.getFilter(id, operand);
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
    public boolean prepareFlushMode(boolean layersMode) {
        // The Display's outcome is not checked; this always returns true.
        display.prepareFlushMode(layersMode);
        return true;
    }

    @Override
    public void setLayerBackgroundColor(int color) {
        display.setLayerBackgroundColor(color);
    }

    @Override
    public boolean setLayer(int id, int x, int y, int width, int height,
            int cx0, int xy0, int cx, int cy, int cx1) {
        return display.setLayer(id, x, y, width, height,
                cx0, xy0, cx, cy, cx1);
    }

    @Override
    public void layersFlush() {
        display.layersFlush();
    }

}
