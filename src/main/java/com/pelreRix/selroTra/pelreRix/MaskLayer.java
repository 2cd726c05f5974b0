package com.pelreRix.selroTra.pelreRix;

import com.pelreRix.selroTra.BitUtil;
import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.bosStackF.DisplayBackend;
import com.fenreren.selroTra.Sized;

public class MaskLayer extends MappedLayer {

    public MaskLayer(int width, DisplayBackend parent) {
        super(width, parent);
    }

    @Override
    public int getMaskOf(int level) {
        // Two levels: a pixel is either shown or masked out.
        return 2;
    }

    @Override
    protected Viewport createOffscreen() {
        return new MaskTile();
    }

    @Override
    public void drawPixelNative(Viewport tile, int layerId, int width, int height, int argb) {
        // The pixel is drawn first. The mask bit is set only for fully opaque argb, and any other
        // alpha clears it.
        super.drawPixelNative(tile, layerId, width, height, argb);
        MaskTile mTile = (MaskTile) tile;
        if (mTile.hasAlpha()) {
            if (argb >>> 24 != 0xFF) {
                mTile.getRunMap().clearBit(width, height);
            } else {
                mTile.getRunMap().setBit(width, height);
            }
        }
    }

    @Override
    public int computeLayerInfo(Sized sized, int pixelArg, int width, int height, boolean includeAlpha) {
        MaskTile mTile = (MaskTile) sized;
        // With includeAlpha, the top byte is 0xFF when the tile has no mask or the bit is 1.
        // Otherwise it stays 0.
        int argb = nativeDisplay.readPixel(pixelArg, width, height) & 0xFFFFFF;
        if (includeAlpha) {
            if (!mTile.hasAlpha()) {
                argb |= 0xFF000000;
            } else if (mTile.getRunMap().getBit(width, height) == 1) {
                argb |= 0xFF000000;
            }
        }
        return argb;
    }

    @Override
    protected void copyPixel(int layerA, int width, int height,
                             int layerB, int destAlpha, int pixelB, int copyType) {
        // Type 1 always copies. Other types copy only where the mask bit is 1, leaving the
        // destination as it was elsewhere.
        if (copyType == 1 || runMap().getBit(width, height) == 1) {
            super.copyPixel(layerA, width, height, layerB, destAlpha, pixelB, copyType);
        }
    }

    @Override
    protected void drawRegion(int srcIndex, int srcX, int srcY, int width, int height, int mode,
                            int dstIndex, int dstX, int dstY, boolean forceGeneric, boolean clip) {
        // Unforced mode 0 uses the run copy for masked tiles and the plain copy for others.
        // Everything else takes the generic path.
        if (mode == 0 && !forceGeneric) {
            MaskTile mTile = (MaskTile) offscreens[srcIndex];
            if (mTile.hasAlpha()) {
                drawClipped(dstIndex, dstX, dstY, width, height, mTile, srcX, srcY, clip);
                return;
            }
            copyAreaTile(srcIndex, srcX, srcY, width, height, dstIndex, dstX, dstY, clip);
            return;
        }
        drawTileDefault(srcIndex, srcX, srcY, width, height, mode, dstIndex, dstX, dstY, forceGeneric, clip);
    }

    @Override
    protected void copyRegion(Viewport srcTile, int srcOffset, int srcAlpha,
                              int srcPixel, Viewport dstTile, int destScanline,
                              int destAlpha, int destPixel, int pixelMode, int flags, boolean focused) {
        // With flags 2 the pixel is copied unblended, and only where its mask bit is 1.
        if (flags != 2) {
            super.copyRegion(srcTile, srcOffset, srcAlpha, srcPixel, dstTile, destScanline,
                    destAlpha, destPixel, pixelMode, flags, focused);
        } else if (runMap().getBit(srcAlpha, srcPixel) == 1) {
            int argb = nativeDisplay.readPixel(srcOffset, srcAlpha, srcPixel);
            drawPixel(dstTile, destAlpha, destPixel, pixelMode, argb, focused);
        }
    }

    @Override
    protected void blendPixels(int layerId, int width, int height, int pixelA, int[] pixels,
                               int pixelMode, boolean focused) {
        // Mode 1 always passes through; other modes only where the mask bit is 1.
        if (pixelMode == 1 || runMap().getBit(width, height) == 1) {
            super.blendPixels(layerId, width, height, pixelA, pixels, pixelMode, focused);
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
            int left = tile.offsetX;
            int right = tile.endX;
            int top = tile.offsetY;
            int bottom = tile.endY;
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
        // lastY takes the topmost written row and lastX the bottommost; both hold rows here.
        tile.lastY = (short) BitUtil.min(tile.lastY, dstY);
        tile.lastX = (short) BitUtil.max(tile.lastX, dstY + height - 1);
        int srcEnd = srcX + width - 1;
        BitRaster runMap = mTile.getRunMap();
        int destLayer = tile.originX;
        int srcLayer = mTile.originX;
        // Rows are drawn from the bottom up, ending at the first row.
        while (--height >= 0) {
            drawRuns(runMap, destLayer, dstX, dstY + height, srcLayer, srcX, srcEnd, srcY + height);
        }
    }

    /**
     *  Copies one row, skipping the positions whose mask bit is 0.
     */
    private void drawRuns(BitRaster runMap, int dstLayer, int dstStart, int dstY,
                          int srcLayer, int srcStart, int srcEnd, int srcY) {
        int srcX = srcStart;
        int dstX = dstStart;
        // The start is moved only when the first mask bit is 0, and dstX follows by the same
        // distance.
        if (runMap.getBit(srcX, srcY) == 0) {
            srcX = runMap.nextClearBit(srcX, srcY);
            dstX += srcX - srcStart;
        }
        while (srcX <= srcEnd) {
            int runEnd = runMap.nextSetBit(srcX, srcY);
            // Copies srcX up to runEnd - 1, or up to srcEnd when runEnd lies past srcEnd + 1.
            // Example: srcX 3, runEnd 7, srcEnd 10 gives count 3, which copies 3..6.
            int count = runEnd <= srcEnd + 1 ? runEnd - srcX - 1 : srcEnd - srcX;
            int j = -1;
            while (++j <= count) {
                nativeDisplay.copyPixelNative(srcLayer, srcX + j, srcY, dstLayer, dstX + j, dstY);
            }
            int previous = srcX;
            srcX = runEnd + 1;
            if (srcX <= srcEnd && runMap.getBit(srcX, srcY) == 0) {
                srcX = runMap.nextClearBit(srcX, srcY);
            }
            // dstX advances by the same distance as srcX, so each copied column stays paired with
            // its source column.
            dstX += srcX - previous;
        }
    }

    private BitRaster runMap() {
        // Valid only after bindMap has set layerBase to this tile's mask cache.
        return (BitRaster) layerBase;
    }
}
