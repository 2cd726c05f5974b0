/*
 * Decodes a 1-bit BMP into the image being built. accepts checks the header fields at fixed
 * little-endian offsets, and pixelWidth and pixelHeight read the same fields back. unpackPixels
 * first bounds-checks the pixel rows and the two palette entries against the source length. It
 * then reads each bit and draws its palette colour through the display driver into the viewport's
 * offscreen. readInt is built from two readShort calls, so every multi-byte field shares one
 * byte-order rule.
 */
package com.fenreren.display.metrics.passthrough;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.selroTra.ByteAccess;

import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.Viewport;
import com.fenreren.selroTra.ResultCodes;
import com.fenreren.selroTra.metrics.BaseTextRenderer;

/**
 * The "bmpm" decoder: an uncompressed BMP of 1 bit per pixel with a two-colour palette. Header
 * fields are little-endian; rows are padded to 4 bytes and stored bottom-up (top-down when the
 * height is negative); the first pixel is in the most significant bit.
 */
public class PassthroughLayout extends BaseTextRenderer {

    /** Size of the file header and of the smallest info header accepted. */
    private static final int FILE_HEADER = 14;
    private static final int INFO_HEADER = 40;

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Accepts "BM" with an info header of at least 40 bytes, one plane, 1 bit per pixel and no
     * compression. The hint is not used.
     */
    @Override
    public boolean accepts(ByteSource source, int length, int hint) {
        // 62 bytes is the 14-byte file header, the 40-byte info header and two 4-byte palette
        // entries; offsets 14, 18, 22, 26, 28 and 30 hold the info header size, width, height,
        // planes, bits per pixel and compression.
        return length >= FILE_HEADER + INFO_HEADER + 8
                && ByteAccess.readByte(source, 0) == 'B' && ByteAccess.readByte(source, 1) == 'M'
                && readInt(source, 14) >= INFO_HEADER
                && readInt(source, 18) > 0 && readInt(source, 22) != 0
                && readShort(source, 26) == 1 && readShort(source, 28) == 1 && readInt(source, 30) == 0;
    }

    @Override
    public int pixelWidth(ByteSource source, int length) {
        return readInt(source, 18);
    }

    @Override
    public int pixelHeight(ByteSource source, int length) {
        // A negative height marks top-down storage, so only its magnitude is the row count.
        return Math.abs(readInt(source, 22));
    }

    /**
     * The image has no transparency.
     */
    @Override
    public boolean hasAlpha(ByteSource source, int length) {
        return false;
    }

    /**
     * Writes the pixels in their palette colours. Returns 0, or ResultCodes.INVALID when the
     * pixel data or the palette lies outside the source.
     */
    @Override
    public int unpackPixels(ByteSource source, int length, int imageLayer) {
        int width = pixelWidth(source, length);
        int height = pixelHeight(source, length);
        boolean bottomUp = readInt(source, 22) > 0;
        int dataOffset = readInt(source, 10);
        // The palette follows the info header, whose size is read at offset 14, so a 108-byte
        // header puts the palette at 122, not 54.
        int paletteStart = FILE_HEADER + readInt(source, 14);
        // Rows are padded to 4 bytes: width 33 needs (33+31)/32*4 = 8 bytes, width 160 needs 20.
        int rowSize = (width + 31) / 32 * 4;
        // The product is taken in long so that a huge width times height cannot wrap into a
        // passing value; for 160 by 120, 2400 bytes must remain after dataOffset.
        if (dataOffset < 0 || (long) rowSize * height > length - dataOffset || paletteStart + 8 > length) {
            return ResultCodes.INVALID;
        }
        int[] colors = { paletteColor(source, paletteStart), paletteColor(source, paletteStart + 4) };

        DisplayDriver display = getDisplay();
        Viewport viewport = getViewport(imageLayer, display);
        for (int row = 0; row < height; row++) {
            // Bottom-up files store the last image row first: with height 120, image row 0 reads
            // stored row 119.
            int pos = dataOffset + (bottomUp ? height - 1 - row : row) * rowSize;
            for (int col = 0; col < width; col++) {
                // The most significant bit comes first: column 10 reads byte 1 shifted right by 5;
                // bit 0 picks the first palette entry, 1 the second.
                int bit = ByteAccess.readByte(source, pos + (col >> 3)) >> (7 - (col & 7)) & 1;
                display.drawPixelNative(viewport, viewport.offscreenId, col, row, colors[bit]);
            }
        }
        return ResultCodes.OK;
    }

    /** An opaque 0xAARRGGBB colour from a palette entry (blue, green, red, reserved). */
    private static int paletteColor(ByteSource source, int pos) {
        // Bytes 0x20, 0x60, 0xC0 at pos, pos+1 and pos+2 give 0xFFC06020; the reserved byte is
        // ignored and alpha is forced to 0xFF.
        return 0xFF000000 | (ByteAccess.readByte(source, pos + 2) & 0xFF) << 16
                | (ByteAccess.readByte(source, pos + 1) & 0xFF) << 8 | ByteAccess.readByte(source, pos) & 0xFF;
    }

    private static int readShort(ByteSource source, int pos) {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return (ByteAccess.readByte(source, pos + 1) & 0xFF) << 8 | ByteAccess.readByte(source, pos) & 0xFF;
    }

    private static int readInt(ByteSource source, int pos) {
        // The high half is shifted into the top bits, so a set top bit gives a negative int, which
        // is how a top-down height arrives.
        return readShort(source, pos + 2) << 16 | readShort(source, pos);
    }
}
