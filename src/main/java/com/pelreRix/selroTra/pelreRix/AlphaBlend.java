package com.pelreRix.selroTra.pelreRix;

import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.selroTra.ColorLookup;

public class AlphaBlend {

    /**
     * Mixes each colour channel with alpha as the weight of pixelA and 255 - alpha as the weight
     * of pixelB. The result's alpha is alpha laid over pixelB's, so an opaque pixelB stays opaque.
     * Example: alpha 128, channels 255 and 0 give (255*128 + 0*127) / 255 = 128.
     */
    public static int blend(int alpha, int pixelA, int pixelB) {
        int alphaInverse = 255 - alpha;
        return alpha + (pixelB >>> 24) * alphaInverse / 255 << 24
            | mixChannel(pixelA, pixelB, 16, alpha, alphaInverse) << 16
            | mixChannel(pixelA, pixelB, 8, alpha, alphaInverse) << 8
            | mixChannel(pixelA, pixelB, 0, alpha, alphaInverse);
    }

    private static int mixChannel(int pixelA, int pixelB, int shift, int weightA, int weightB) {
        // The weights sum to 255, so the truncated result stays within 0 to 255.
        return (((pixelA >> shift) & 0xFF) * weightA + ((pixelB >> shift) & 0xFF) * weightB) / 255;
    }

    private static ColorLookup currentBlender() {
        return defaultBlender();
    }

    private static ColorLookup defaultBlender() {
        return BlendHolder.getBlender();
    }

    public static void initBlender(Viewport tile) {
        ColorLookup blender = currentBlender();
        // The background colour is forced fully opaque before the blender gets it.
        blender.init(tile.hasBackgroundColor(), tile.backgroundColor | 0xFF000000, tile.color);
    }

    public static int blendedColor(DisplayDriver display, Viewport tile, int x, int y, int alpha) {
        int background;
        // Tiles with a background colour use it; other tiles read the stored pixel with alpha
        // included.
        if (tile.hasBackgroundColor()) {
            background = tile.backgroundColor;
        } else {
            background = display.readPixel(tile, tile.offscreenId, x, y, true);
        }
        ColorLookup blender = currentBlender();
        return blender.lookup(tile.hasBackgroundColor(), background, tile.color, alpha);
    }

    public static int adjustedPixel(DisplayDriver display, Viewport tile, int x, int y, int alpha, int offset) {
        int pixel = blendedColor(display, tile, x, y, alpha);
        // An offset of 0 returns the blended pixel. Otherwise each colour channel moves by the
        // offset and is clamped while alpha is kept. Example: 250 + 10 gives 255.
        if (offset != 0) {
            return pixel & 0xFF000000
                | clampAdd(pixel, offset, 16) << 16
                | clampAdd(pixel, offset, 8) << 8
                | clampAdd(pixel, offset, 0);
        }
        return pixel;
    }

    private static int clampAdd(int pixel, int delta, int shift) {
        int channel = ((pixel >> shift) & 0xFF) + delta;
        return channel < 0 ? 0 : (channel > 255 ? 255 : channel);
    }

    public static int blendOffset(int alpha, int pixelA, int pixelB, byte offset) {
        // pixelA's alpha is scaled by alpha; a zero result returns pixelB unchanged. Example: 255
        // * 128 / 255 = 128.
        int alphaA = (pixelA >>> 24) * alpha / 255;
        if (alphaA == 0) {
            return pixelB;
        }
        int alphaB = pixelB >>> 24;
        int alphaAB = alphaA * alphaB / 255;
        // This gives alphaA + alphaB - alphaAB, which is at least alphaA and so never 0 here.
        // Example: 128 over 255 gives 128 + 255 - 128 = 255.
        int outAlpha = mixChannelExt(1, 1, alphaA, alphaB, alphaAB, 1, 0);
        int r = mixChannelExt(pixelA, pixelB, alphaA, alphaB, alphaAB, outAlpha, 16);
        int g = mixChannelExt(pixelA, pixelB, alphaA, alphaB, alphaAB, outAlpha, 8);
        int b = mixChannelExt(pixelA, pixelB, alphaA, alphaB, alphaAB, outAlpha, 0);
        // The offset is applied after mixing, and each channel is clamped to 0..255.
        if (offset != 0) {
            r = offsetChannel(r, offset);
            g = offsetChannel(g, offset);
            b = offsetChannel(b, offset);
        }
        return outAlpha << 24 | r << 16 | g << 8 | b;
    }

    public static int blendPlain(int alpha, int pixelA, int pixelB) {
        return blendOffset(alpha, pixelA, pixelB, (byte) 0);
    }

    private static int offsetChannel(int value, byte offset) {
        int sum = value + offset;
        return sum < 0 ? 0 : (sum > 255 ? 255 : sum);
    }

    private static int mixChannelExt(int pixelA, int pixelB, int weightA, int weightB,
                                     int weightAB, int divisor, int shift) {
        int a = (pixelA >> shift) & 0xFF;
        int b = (pixelB >> shift) & 0xFF;
        return (a * weightA + b * weightB - b * weightAB) / divisor;
    }
}
