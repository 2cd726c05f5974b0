package com.pelreRix.selroTra.pelreRix;

import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.bosStackF.DisplayBackend;
import com.fenreren.selroTra.Sized;

public class AlphaLayer extends MappedLayer {

    public AlphaLayer(int index, DisplayBackend nativeDisplay) {
        super(index, nativeDisplay);
    }

    @Override
    public int getNumberOfAlphaLevels(int layer) {
        return 256;
    }

    @Override
    protected Viewport createOffscreen() {
        return new AlphaTile();
    }

    @Override
    public void drawPixelNative(Viewport tile, int id, int x, int y, int argb) {
        AlphaTile aTile = (AlphaTile) tile;
        // For tiles with alpha, a partial alpha is laid over the current pixel and its alpha, and
        // the map stores the alpha of the result. Opaque and zero alphas are written as given.
        if (aTile.hasAlpha()) {
            int alpha = argb >>> 24;
            if (alpha != 0xFF && alpha != 0) {
                argb = AlphaBlend.blendPlain(0xFF, argb, readPixel(tile, id, x, y, true));
            }
            aTile.getAlphaMap().setAlpha(x, y, argb >>> 24);
        }
        nativeDisplay.drawPixelNative(id, x, y, argb);
    }

    @Override
    public int readPixel(Sized tile, int id, int x, int y, boolean includeAlpha) {
        AlphaTile aTile = (AlphaTile) tile;
        // Colour is read without its top byte. Alpha then comes from the map, or is 0xFF for tiles
        // without alpha. Without includeAlpha the top byte stays 0.
        int argb = nativeDisplay.readPixel(id, x, y) & 0xFFFFFF;
        if (includeAlpha) {
            if (!aTile.hasAlpha()) {
                argb |= 0xFF000000;
            } else {
                argb |= aTile.getAlphaMap().getAlpha(x, y) << 24;
            }
        }
        return argb;
    }

    @Override
    protected void copyPixel(int srcId, int srcX, int srcY,
                             int dstId, int dstX, int dstY, int copyType) {
        // PLAIN_COPY defers to the parent. Otherwise the map alpha at the source position decides
        // (a source without a map is opaque): 0 skips, 0xFF copies with full alpha, and anything
        // between blends with the destination, or is laid over a destination with alpha by
        // drawPixelNative, which keeps its map.
        if (copyType == PLAIN_COPY) {
            super.copyPixel(srcId, srcX, srcY, dstId, dstX, dstY, copyType);
            return;
        }
        int alpha = boundMap == null ? 0xFF : alphaMap().getAlpha(srcX, srcY);
        if (alpha != 0) {
            int source = nativeDisplay.readPixel(srcId, srcX, srcY);
            int blended;
            if (alpha != 0xFF && !((AlphaTile) boundTarget).hasAlpha()) {
                int dest = nativeDisplay.readPixel(dstId, dstX, dstY);
                blended = blendPixel(alpha, source, dest);
            } else {
                blended = source & 0xFFFFFF | alpha << 24;
            }
            drawPixelNative(boundTarget, dstId, dstX, dstY, blended);
        }
    }

    @Override
    protected void copyRegion(Viewport srcTile, int srcId, int srcX,
                              int srcY, Viewport dstTile, int dstIndex,
                              int dstId, int dstX, int dstY, int mode, boolean clip) {
        // Only SOURCE_COPY blends by map alpha; a zero alpha leaves the destination untouched.
        // A destination with alpha gets the source with that alpha, which drawPixelNative lays
        // over it once.
        if (mode != SOURCE_COPY) {
            super.copyRegion(srcTile, srcId, srcX, srcY, dstTile, dstIndex,
                    dstId, dstX, dstY, mode, clip);
            return;
        }
        int alpha = alphaMap().getAlpha(srcX, srcY);
        if (alpha != 0) {
            int source = readPixel(srcTile, srcId, srcX, srcY, false);
            int pixel = ((AlphaTile) dstTile).hasAlpha() ? source | alpha << 24
                    : blendPixel(alpha, source, nativeDisplay.readPixel(dstId, dstX, dstY));
            drawPixel(dstTile, dstId, dstX, dstY, pixel, clip);
        }
    }

    @Override
    protected void drawWarpedPixel(int srcId, int srcX, int srcY, int dstIndex, int[] quad,
                               int copyType, boolean clip) {
        if (boundMap == null) {
            super.drawWarpedPixel(srcId, srcX, srcY, dstIndex, quad, copyType, clip);
            return;
        }
        // A source with a map: the source pixel carries the map alpha into
        // fillQuadrilateralWithColor; a zero alpha writes nothing.
        int alpha = alphaMap().getAlpha(srcX, srcY);
        if (alpha != 0) {
            int source = nativeDisplay.readPixel(srcId, srcX, srcY) & 0xFFFFFF | alpha << 24;
            fillQuadrilateralWithColor(dstIndex, quad, clip, source);
        }
    }

    private int blendPixel(int alpha, int source, int dest) {
        return AlphaBlend.blend(alpha, source, dest);
    }

    private AlphaMap alphaMap() {
        // Valid only after bindMap has set boundMap to the source tile's alpha map; null for a
        // source without alpha.
        return (AlphaMap) boundMap;
    }
}
