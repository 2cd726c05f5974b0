package com.pelreRix.selroTra.pelreRix;

import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.bosStackF.DisplayBackend;
import com.fenreren.selroTra.Sized;

public class OpaqueLayer extends ClippedLayer {

    public OpaqueLayer(int width, DisplayBackend parent) {
        super(width, parent);
    }

    @Override
    public int getMaskOf(int level) {
        // Each pixel keeps its own 8-bit alpha.
        return 256;
    }

    @Override
    public int computeLayerInfo(Sized sized, int pixelArg, int width, int height, boolean includeAlpha) {
        int argb = nativeDisplay.readPixel(pixelArg, width, height);
        // Without includeAlpha the stored alpha byte is cleared.
        return includeAlpha ? argb : argb & 0xFFFFFF;
    }

    @Override
    protected void copyPixel(int mode, int srcAlpha, int srcPixel,
                             int destOffset, int destScanline, int destPixel, int copyType) {
        // The alpha comes from the source pixel itself. 0 skips, 0xFF overwrites, and anything
        // between blends with the destination.
        if (copyType == ClippedLayer.PLAIN_COPY) {
            super.copyPixel(mode, srcAlpha, srcPixel, destOffset, destScanline, destPixel, copyType);
            return;
        }
        int pixelA = nativeDisplay.readPixel(mode, srcAlpha, srcPixel);
        int alpha = pixelA >>> 24;
        if (alpha != 0) {
            int blended = pixelA;
            if (alpha != 0xFF) {
                int existing = nativeDisplay.readPixel(destOffset, destScanline, destPixel);
                blended = blendPixel(alpha, pixelA, existing);
            }
            nativeDisplay.drawPixelNative(destOffset, destScanline, destPixel, blended);
        }
    }

    @Override
    protected void copyRegion(Viewport srcTile, int srcOffset, int srcAlpha,
                              int srcPixel, Viewport dstTile, int destScanline,
                              int destAlpha, int destPixel, int pixelMode, int flags, boolean focused) {
        if (flags != ClippedLayer.SOURCE_COPY) {
            super.copyRegion(srcTile, srcOffset, srcAlpha, srcPixel, dstTile, destScanline,
                    destAlpha, destPixel, pixelMode, flags, focused);
            return;
        }
        // The pixel's own alpha drives the blend. Alpha 255 reproduces the source exactly: (a*255
        // + b*0) / 255 = a.
        int pixelA = computeLayerInfo(srcTile, srcOffset, srcAlpha, srcPixel, true);
        int alpha = pixelA >>> 24;
        if (alpha != 0) {
            int pixelB = nativeDisplay.readPixel(destAlpha, destPixel, pixelMode);
            int blended = blendPixel(alpha, pixelA, pixelB);
            drawPixel(dstTile, destAlpha, destPixel, pixelMode, blended, focused);
        }
    }

    @Override
    protected void blendPixels(int layerId, int width, int height, int pixelA, int[] pixels,
                               int pixelMode, boolean focused) {
        if (pixelMode == ClippedLayer.PLAIN_COPY) {
            super.blendPixels(layerId, width, height, pixelA, pixels, pixelMode, focused);
            return;
        }
        // A pixel with zero alpha writes nothing; any other pixel goes to writePixels with its
        // alpha.
        int argb = nativeDisplay.readPixel(layerId, width, height);
        int alpha = argb >>> 24;
        if (alpha != 0) {
            writePixels(pixelA, pixels, focused, argb);
        }
    }

    private int blendPixel(int alpha, int srcA, int srcB) {
        return AlphaBlend.blend(alpha, srcA, srcB);
    }
}
