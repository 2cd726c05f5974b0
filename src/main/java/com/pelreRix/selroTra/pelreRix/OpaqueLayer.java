/*
 * Drives a layer whose native pixels carry their own alpha byte, so no separate map is kept and
 * each copy takes its weight from the source pixel. readPixel strips that byte only when alpha is
 * not wanted. Non-plain pixel copies and SOURCE_COPY region copies skip source pixels with zero
 * alpha and blend the rest with AlphaBlend.blend. Warped draws pass pixels with nonzero alpha,
 * alpha included, to fillQuadrilateralWithColor.
 */
package com.pelreRix.selroTra.pelreRix;

import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.bosStackF.DisplayBackend;
import com.fenreren.selroTra.Sized;

public class OpaqueLayer extends ClippedLayer {

    public OpaqueLayer(int index, DisplayBackend nativeDisplay) {
        super(index, nativeDisplay);
    }

    @Override
    public int getNumberOfAlphaLevels(int layer) {
        return 256;
    }

    @Override
    public int readPixel(Sized tile, int id, int x, int y, boolean includeAlpha) {
        int argb = nativeDisplay.readPixel(id, x, y);
        return includeAlpha ? argb : argb & 0xFFFFFF;
    }

    @Override
    protected void copyPixel(int srcId, int srcX, int srcY,
                             int dstId, int dstX, int dstY, int copyType) {
        if (copyType == ClippedLayer.PLAIN_COPY) {
            super.copyPixel(srcId, srcX, srcY, dstId, dstX, dstY, copyType);
            return;
        }
        int source = nativeDisplay.readPixel(srcId, srcX, srcY);
        int alpha = source >>> 24;
        if (alpha != 0) {
            int blended = source;
            // An opaque source skips the destination read. Example: alpha 128 over a destination
            // with alpha 255 gives red (255*128 + 0*127) / 255 = 128 and result alpha 128 +
            // 255*127/255 = 255.
            if (alpha != 0xFF) {
                int existing = nativeDisplay.readPixel(dstId, dstX, dstY);
                blended = blendPixel(alpha, source, existing);
            }
            // Writes straight to the native display, unlike copyRegion, which goes through
            // drawPixel with the clip flag.
            nativeDisplay.drawPixelNative(dstId, dstX, dstY, blended);
        }
    }

    @Override
    protected void copyRegion(Viewport srcTile, int srcId, int srcX,
                              int srcY, Viewport dstTile, int dstIndex,
                              int dstId, int dstX, int dstY, int mode, boolean clip) {
        if (mode != ClippedLayer.SOURCE_COPY) {
            super.copyRegion(srcTile, srcId, srcX, srcY, dstTile, dstIndex,
                    dstId, dstX, dstY, mode, clip);
            return;
        }
        // Alpha is read with the pixel so that it becomes the blend weight. At 0xFF the
        // destination weight is 0, so the source colour comes out unchanged.
        int source = readPixel(srcTile, srcId, srcX, srcY, true);
        int alpha = source >>> 24;
        if (alpha != 0) {
            int dest = nativeDisplay.readPixel(dstId, dstX, dstY);
            int blended = blendPixel(alpha, source, dest);
            drawPixel(dstTile, dstId, dstX, dstY, blended, clip);
        }
    }

    @Override
    protected void drawWarpedPixel(int srcId, int srcX, int srcY, int dstIndex, int[] quad,
                               int copyType, boolean clip) {
        if (copyType == ClippedLayer.PLAIN_COPY) {
            super.drawWarpedPixel(srcId, srcX, srcY, dstIndex, quad, copyType, clip);
            return;
        }
        // A pixel with zero alpha writes nothing; any other pixel goes to
        // fillQuadrilateralWithColor with its alpha.
        int argb = nativeDisplay.readPixel(srcId, srcX, srcY);
        int alpha = argb >>> 24;
        if (alpha != 0) {
            fillQuadrilateralWithColor(dstIndex, quad, clip, argb);
        }
    }

    private int blendPixel(int alpha, int source, int dest) {
        return AlphaBlend.blend(alpha, source, dest);
    }
}
