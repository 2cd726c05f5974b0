package com.pelreRix.selroTra.pelreRix;

public class AlphaBuffer extends AlphaMap {

    @Override
    public boolean allocate(int width, int height) {
        // One byte per pixel, but the count is in ints, so only the first quarter of the buffer
        // is used.
        return allocateBuffer(width, height, width * height);
    }

    @Override
    public int getAlpha(int x, int y) {
        return buffer.getByte(pixelAddress(x, y)) & 0xFF;
    }

    @Override
    public void setAlpha(int x, int y, int alpha) {
        buffer.setByte(pixelAddress(x, y), (byte) alpha);
    }

    private int pixelAddress(int x, int y) {
        // Rows are stored one after another. Example: rowWidth 100, x 3, y 2 gives the address
        // plus 203.
        return buffer.getAddress() + (y * rowWidth + x);
    }
}
