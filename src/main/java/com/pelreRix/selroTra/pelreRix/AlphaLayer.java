package com.pelreRix.selroTra.pelreRix;

import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.bosStackF.DisplayBackend;
import com.fenreren.selroTra.Sized;

public class AlphaLayer extends MappedLayer {

    public AlphaLayer(int width, DisplayBackend parent) {
        super(width, parent);
    }

    @Override
    public int getMaskOf(int level) {
        return 256;
    }

    @Override
    protected Viewport createOffscreen() {
        return new AlphaTile();
    }

    @Override
    public void drawPixelNative(Viewport tile, int layerId, int width, int height, int argb) {
        AlphaTile aTile = (AlphaTile) tile;
        // For tiles with alpha, a partial alpha is laid over the current pixel and its alpha, and
        // the map stores the alpha of the result. Opaque and zero alphas are written as given.
        if (aTile.hasAlpha()) {
            int alpha = argb >>> 24;
            if (alpha != 0xFF && alpha != 0) {
                argb = AlphaBlend.blendPlain(0xFF, argb, computeLayerInfo(tile, layerId, width, height, true));
            }
            aTile.getAlphaMap().setAlpha(width, height, argb >>> 24);
        }
        nativeDisplay.drawPixelNative(layerId, width, height, argb);
    }

    @Override
    public int computeLayerInfo(Sized sized, int pixelArg, int width, int height, boolean includeAlpha) {
        AlphaTile aTile = (AlphaTile) sized;
        // Colour is read without its top byte. Alpha then comes from the map, or is 0xFF for tiles
        // without alpha. Without includeAlpha the top byte stays 0.
        int argb = nativeDisplay.readPixel(pixelArg, width, height) & 0xFFFFFF;
        if (includeAlpha) {
            if (!aTile.hasAlpha()) {
                argb |= 0xFF000000;
            } else {
                argb |= aTile.getAlphaMap().getAlpha(width, height) << 24;
            }
        }
        return argb;
    }

    @Override
    protected void copyPixel(int layerA, int width, int height,
                             int layerB, int destAlpha, int pixelB, int copyType) {
        // Type 1 defers to the parent. Otherwise the map alpha at the source position decides: 0
        // skips, 0xFF copies with full alpha, and anything between blends with the destination.
        if (copyType == 1) {
            super.copyPixel(layerA, width, height, layerB, destAlpha, pixelB, copyType);
            return;
        }
        int alpha = alphaMap().getAlpha(width, height);
        if (alpha != 0) {
            int source = nativeDisplay.readPixel(layerA, width, height);
            int blended;
            if (alpha != 0xFF) {
                int dest = nativeDisplay.readPixel(layerB, destAlpha, pixelB);
                blended = blendPixel(alpha, source, dest);
            } else {
                blended = source | alpha << 24;
            }
            nativeDisplay.drawPixelNative(layerB, destAlpha, pixelB, blended);
        }
    }

    @Override
    protected void copyRegion(Viewport srcTile, int srcOffset, int srcAlpha,
                              int srcPixel, Viewport dstTile, int destScanline,
                              int destAlpha, int destPixel, int pixelMode, int flags, boolean focused) {
        // Only flags value 2 blends by map alpha; a zero alpha leaves the destination untouched.
        // A destination with alpha gets the source with that alpha, which drawPixelNative lays
        // over it once.
        if (flags != 2) {
            super.copyRegion(srcTile, srcOffset, srcAlpha, srcPixel, dstTile, destScanline,
                    destAlpha, destPixel, pixelMode, flags, focused);
            return;
        }
        int alpha = alphaMap().getAlpha(srcAlpha, srcPixel);
        if (alpha != 0) {
            int source = computeLayerInfo(srcTile, srcOffset, srcAlpha, srcPixel, false);
            int pixel = ((AlphaTile) dstTile).hasAlpha() ? source | alpha << 24
                    : blendPixel(alpha, source, nativeDisplay.readPixel(destAlpha, destPixel, pixelMode));
            drawPixel(dstTile, destAlpha, destPixel, pixelMode, pixel, focused);
        }
    }

    @Override
    protected void blendPixels(int layerId, int width, int height, int pixelA, int[] pixels,
                               int pixelMode, boolean focused) {
        if (pixelMode == 1) {
            super.blendPixels(layerId, width, height, pixelA, pixels, pixelMode, focused);
            return;
        }
        // The source pixel carries the map alpha into writePixels; a zero alpha writes nothing.
        int alpha = alphaMap().getAlpha(width, height);
        if (alpha != 0) {
            int source = nativeDisplay.readPixel(layerId, width, height) & 0xFFFFFF | alpha << 24;
            writePixels(pixelA, pixels, focused, source);
        }
    }

    private int blendPixel(int alpha, int srcA, int srcB) {
        return AlphaBlend.blend(alpha, srcA, srcB);
    }

    private AlphaMap alphaMap() {
        // Valid only after bindMap has set layerBase to this tile's alpha cache.
        return (AlphaMap) layerBase;
    }
}
