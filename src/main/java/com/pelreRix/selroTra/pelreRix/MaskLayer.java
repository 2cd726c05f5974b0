package com.pelreRix.selroTra.pelreRix;

import com.pelreRix.selroTra.BitUtil;
import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.bosStackF.DisplayBackend;
import com.fenreren.selroTra.Sized;

public class MaskLayer extends MappedLayer {

    public MaskLayer(int index, DisplayBackend nativeDisplay) {
        super(index, nativeDisplay);
    }

    @Override
    public int getNumberOfAlphaLevels(int layer) {
        // Two levels: a pixel is either shown or masked out.
        return 2;
    }

    @Override
    protected Viewport createOffscreen() {
        return new MaskTile();
    }

    @Override
    public void drawPixelNative(Viewport tile, int id, int x, int y, int argb) {
        // The pixel is drawn first. The mask bit is set only for fully opaque argb, and any other
        // alpha clears it.
        super.drawPixelNative(tile, id, x, y, argb);
        MaskTile mTile = (MaskTile) tile;
        if (mTile.hasAlpha()) {
            if (argb >>> 24 != 0xFF) {
                mTile.getMaskMap().clearBit(x, y);
            } else {
                mTile.getMaskMap().setBit(x, y);
            }
        }
    }

    @Override
    public int readPixel(Sized tile, int id, int x, int y, boolean includeAlpha) {
        MaskTile mTile = (MaskTile) tile;
        // With includeAlpha, the top byte is 0xFF when the tile has no mask or the bit is 1.
        // Otherwise it stays 0.
        int argb = nativeDisplay.readPixel(id, x, y) & 0xFFFFFF;
        if (includeAlpha) {
            if (!mTile.hasAlpha()) {
                argb |= 0xFF000000;
            } else if (mTile.getMaskMap().getBit(x, y) == 1) {
                argb |= 0xFF000000;
            }
        }
        return argb;
    }

    @Override
    protected void copyPixel(int srcId, int srcX, int srcY,
                             int dstId, int dstX, int dstY, int copyType) {
        // A source without a map always copies. One with a map copies only where the mask bit is
        // 1, leaving the destination as it was elsewhere. drawPixelNative keeps the mask of a
        // destination with alpha.
        if (boundMap == null || maskMap().getBit(srcX, srcY) == 1) {
            drawPixelNative(boundTarget, dstId, dstX, dstY, nativeDisplay.readPixel(srcId, srcX, srcY));
        }
    }

    @Override
    protected void drawTile(int srcIndex, int srcX, int srcY, int width, int height, int transform,
                            int dstIndex, int dstX, int dstY, boolean alpha, boolean clip) {
        // Transform 0 without the alpha flag, into a destination without alpha, uses the run copy
        // for masked tiles and the plain copy for others. Everything else takes the generic path.
        if (transform == 0 && !alpha && canUseNativeFill(offscreens[dstIndex])) {
            MaskTile mTile = (MaskTile) offscreens[srcIndex];
            if (mTile.hasAlpha()) {
                drawClipped(dstIndex, dstX, dstY, width, height, mTile, srcX, srcY, clip);
                return;
            }
            copyAreaTile(srcIndex, srcX, srcY, width, height, dstIndex, dstX, dstY, clip);
            return;
        }
        drawTileDefault(srcIndex, srcX, srcY, width, height, transform, dstIndex, dstX, dstY, alpha, clip);
    }

    @Override
    protected void copyRegion(Viewport srcTile, int srcId, int srcX,
                              int srcY, Viewport dstTile, int dstIndex,
                              int dstId, int dstX, int dstY, int mode, boolean clip) {
        // With SOURCE_COPY the pixel is copied unblended, and only where its mask bit is 1.
        if (mode != SOURCE_COPY) {
            super.copyRegion(srcTile, srcId, srcX, srcY, dstTile, dstIndex,
                    dstId, dstX, dstY, mode, clip);
        } else if (maskMap().getBit(srcX, srcY) == 1) {
            int argb = nativeDisplay.readPixel(srcId, srcX, srcY);
            drawPixel(dstTile, dstId, dstX, dstY, argb, clip);
        }
    }

    @Override
    protected void drawWarpedPixel(int srcId, int srcX, int srcY, int dstIndex, int[] quad,
                               int copyType, boolean clip) {
        // A source without a map always passes through; one with a map only where the mask bit
        // is 1.
        if (boundMap == null || maskMap().getBit(srcX, srcY) == 1) {
            super.drawWarpedPixel(srcId, srcX, srcY, dstIndex, quad, copyType, clip);
        }
    }

    /**
     *  Copies the masked pixels of a tile row by row, optionally clipped to
     *  the destination's clip bounds, and widens the destination's dirty rows.
     */
    private void drawClipped(int dstIndex, int dstX, int dstY, int width, int height,
                             MaskTile mTile, int srcX, int srcY, boolean clip) {
        Viewport tile = offscreens[dstIndex];
        // The right and bottom bounds are inclusive. Example: dstX 5, width 10, right 8 gives
        // width 4, covering 5..8. Equal bounds end the draw.
        if (clip) {
            int left = tile.clipLeft;
            int right = tile.clipRight;
            int top = tile.clipTop;
            int bottom = tile.clipBottom;
            if (left == right || top == bottom) {
                return;
            }
            if (dstX < left) {
                // The source start moves by the same delta, so source and destination stay
                // aligned. Example: dstX 2, left 4 moves srcX by 2 and cuts 2 off the width.
                int delta = left - dstX;
                width -= delta;
                dstX = left;
                srcX += delta;
            }
            if (dstY < top) {
                int delta = top - dstY;
                height -= delta;
                dstY = top;
                srcY += delta;
            }
            if (dstX + width > right) {
                width = -dstX + (right + 1);
            }
            if (dstY + height > bottom) {
                height = -dstY + (bottom + 1);
            }
            if (width <= 0 || height <= 0) {
                return;
            }
        }
        tile.dirtyTop = (short) BitUtil.min(tile.dirtyTop, dstY);
        tile.dirtyBottom = (short) BitUtil.max(tile.dirtyBottom, dstY + height - 1);
        int srcEnd = srcX + width - 1;
        BitRaster maskMap = mTile.getMaskMap();
        int dstId = tile.offscreenId;
        int srcId = mTile.offscreenId;
        // Rows are drawn from the bottom up, ending at the first row.
        while (--height >= 0) {
            drawRuns(maskMap, dstId, dstX, dstY + height, srcId, srcX, srcEnd, srcY + height);
        }
    }

    /**
     *  Copies one row, skipping the positions whose mask bit is 0.
     */
    private void drawRuns(BitRaster maskMap, int dstId, int dstStart, int dstY,
                          int srcId, int srcStart, int srcEnd, int srcY) {
        int srcX = srcStart;
        int dstX = dstStart;
        // The start is moved only when the first mask bit is 0, and dstX follows by the same
        // distance.
        if (maskMap.getBit(srcX, srcY) == 0) {
            srcX = maskMap.nextSetBit(srcX, srcY);
            dstX += srcX - srcStart;
        }
        while (srcX <= srcEnd) {
            int runEnd = maskMap.nextClearBit(srcX, srcY);
            // Copies srcX up to runEnd - 1, or up to srcEnd when runEnd lies past srcEnd + 1.
            // Example: srcX 3, runEnd 7, srcEnd 10 gives count 3, which copies 3..6.
            int count = runEnd <= srcEnd + 1 ? runEnd - srcX - 1 : srcEnd - srcX;
            int j = -1;
            while (++j <= count) {
                nativeDisplay.copyPixelNative(srcId, srcX + j, srcY, dstId, dstX + j, dstY);
            }
            int previous = srcX;
            srcX = runEnd + 1;
            if (srcX <= srcEnd && maskMap.getBit(srcX, srcY) == 0) {
                srcX = maskMap.nextSetBit(srcX, srcY);
            }
            // dstX advances by the same distance as srcX, so each copied column stays paired with
            // its source column.
            dstX += srcX - previous;
        }
    }

    private BitRaster maskMap() {
        // Valid only after bindMap has set boundMap to the source tile's mask bits; null for a
        // source without alpha.
        return (BitRaster) boundMap;
    }
}
