/*
 * Chooses how pixels move between offscreen tiles from whether each tile has alpha, as
 * FlaggedFrame reports it. copyType and selectMode turn the alpha flags of the tiles into one of
 * the copy constants, and copyScaled passes that constant to the subclass copyPixel for each
 * pixel. drawTile keeps the whole-tile copy for untransformed sources without alpha, and
 * pixelsCollide uses the same flags for collision tests. Subclasses supply the alpha level count
 * and readPixel.
 */
package com.pelreRix.selroTra.pelreRix;

import selroTra.selroTra.Reporter;
import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.bosStackF.DisplayBackend;
import com.fenreren.selroTra.Sized;

public abstract class ClippedLayer extends DisplayDriver {

    /**
     * copyType picks these from source and destination alpha: PLAIN_COPY when neither has it,
     * SOURCE_COPY when only the destination has it, MASKED_COPY when only the source has it, and
     * MASKED_SOURCE_COPY when both have it.
     */
    public static final int PLAIN_COPY = 1;
    public static final int SOURCE_COPY = 2;
    public static final int MASKED_COPY = 3;
    public static final int MASKED_SOURCE_COPY = 4;

    public ClippedLayer(int index, DisplayBackend nativeDisplay) {
        super(index, nativeDisplay);
    }

    @Override
    public abstract int getNumberOfAlphaLevels(int layer);

    @Override
    public abstract int readPixel(Sized tile, int id, int x, int y, boolean includeAlpha);

    @Override
    protected Viewport createOffscreen() {
        // The FlaggedFrame casts in this class hold only while offscreens come from this method or
        // from an override that returns a FlaggedFrame subtype.
        return new FlaggedFrame();
    }

    @Override
    protected void drawTile(int srcIndex, int srcX, int srcY, int width, int height, int transform,
                            int dstIndex, int dstX, int dstY, boolean alpha, boolean clip) {
        // The plain tile copy is used only for transform 0 without the alpha flag, from a source
        // without alpha.
        if (transform == 0 && !alpha && !((FlaggedFrame) offscreens[srcIndex]).hasAlpha()) {
            copyAreaTile(srcIndex, srcX, srcY, width, height, dstIndex, dstX, dstY, clip);
            return;
        }
        drawTileDefault(srcIndex, srcX, srcY, width, height, transform, dstIndex, dstX, dstY, alpha, clip);
    }

    @Override
    protected int selectMode(Viewport tile, boolean alpha) {
        FlaggedFrame aTile = (FlaggedFrame) tile;
        int mode;
        // With the alpha flag every tile is copied pixel by pixel with its alpha. MappedLayer binds
        // the cache when this returns SOURCE_COPY.
        if (alpha) {
            mode = DRAW_MODE_PIXEL;
        } else if (aTile.hasAlpha()) {
            mode = SOURCE_COPY;
        } else {
            mode = PLAIN_COPY;
        }
        return mode;
    }

    @Override
    protected boolean hasPixelAlpha(Viewport tileA, Viewport tileB) {
        FlaggedFrame atileA = (FlaggedFrame) tileA;
        FlaggedFrame atileB = (FlaggedFrame) tileB;
        return atileA.hasAlpha() || atileB.hasAlpha();
    }

    @Override
    protected boolean pixelsCollide(int pixelA, int pixelB, Viewport tileA, Viewport tileB) {
        // Only a tile with alpha has its pixel tested. When neither tile has alpha, the last line
        // still tests pixelB, so pixelB 0x00FFFFFF gives no collision.
        FlaggedFrame aTileA = (FlaggedFrame) tileA;
        FlaggedFrame aTileB = (FlaggedFrame) tileB;
        if (aTileA.hasAlpha() && aTileB.hasAlpha()) {
            return pixelA >>> 24 != 0 && pixelB >>> 24 != 0;
        }
        if (aTileA.hasAlpha()) {
            return pixelA >>> 24 != 0;
        }
        return pixelB >>> 24 != 0;
    }

    @Override
    protected void copyScaled(int srcIndex, int dstIndex, int dstId, int startU, int startV,
                              int minX, int minY, int maxX, int maxY,
                              int stepU, int stepV, int shift) {
        int type = copyType(offscreens[srcIndex], offscreens[dstIndex]);
        // Only PLAIN_COPY uses the parent's scaled copy; every other type goes pixel by pixel so
        // that copyPixel can apply alpha.
        if (type == PLAIN_COPY) {
            super.copyScaled(srcIndex, dstIndex, dstId, startU, startV,
                    minX, minY, maxX, maxY, stepU, stepV, shift);
            return;
        }
        // Walks the destination rectangle backwards, stepping the fixed-point source coordinates.
        int srcId = offscreens[srcIndex].offscreenId;
        // u and v are stepped back before each use, so startU and startV sit one step past the
        // last pixel, and u restarts on every row. Example: shift 16, startU 5 << 16 and stepU 1
        // << 16 read source x 4 for maxX, then 3, 2 and so on.
        int v = startV;
        int y = maxY + 1;
        while (--y >= minY) {
            v -= stepV;
            int u = startU;
            int x = maxX + 1;
            while (--x >= minX) {
                u -= stepU;
                copyPixel(srcId, u >> shift, v >> shift, dstId, x, y, type);
            }
        }
    }

    @Override
    protected int copyType(Viewport srcTile, Viewport dstTile) {
        FlaggedFrame srcFrame = (FlaggedFrame) srcTile;
        FlaggedFrame dstFrame = (FlaggedFrame) dstTile;
        int copyType;
        if (!srcFrame.hasAlpha()) {
            if (!dstFrame.hasAlpha()) {
                copyType = PLAIN_COPY;
            } else {
                // The reported combinations still get a copy type and go on.
                Reporter.report("copy type == O -> T !?");
                copyType = SOURCE_COPY;
            }
        } else if (!dstFrame.hasAlpha()) {
            copyType = MASKED_COPY;
        } else {
            Reporter.report("copy type == T -> T !?");
            copyType = MASKED_SOURCE_COPY;
        }
        return copyType;
    }
}
