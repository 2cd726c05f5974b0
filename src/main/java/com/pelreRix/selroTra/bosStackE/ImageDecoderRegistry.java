package com.pelreRix.selroTra.bosStackE;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Key;
import selroTra.selroTra.selroTra.ByteAccess;

import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.DisplayFlags;
import com.fenreren.selroTra.ResultCodes;
import com.fenreren.selroTra.metrics.BaseTextRenderer;
import com.fenreren.selroTra.metrics.TextLayoutFlags;

/**
 * Keeps one table of decoders, built once, and runs a source through the first decoder that
 * accepts it.
 */
public class ImageDecoderRegistry implements DisplayFlags, ResultCodes {
    public byte pixelFormat;
    public static final Key DECODERS_TABLE_KEY = ByteAccess.createKey("IMAGE_DECODERS_TABLE");
    public static Object[] decoders;

    public static void createHandle() {
        // Built only on the first call. Later calls do not re-check availability.
        if (decoders == null) {
            Object[] var0 = decoders = createDecoderTable();
            int var1 = var0.length;

            // decoders that report themselves unavailable are dropped
            while (--var1 >= 0) {
                if (!((TextLayoutFlags)var0[var1]).isReady()) {
                    var0[var1] = null;
                }
            }
        }

    }

    /**
     * Returns the image handle on success. Otherwise it returns the decoder's error after freeing
     * the image, the negative openOffscreenWithSize code, or -1 when no decoder accepts the source. A handle
     * of 0 is returned without decoding.
     */
    public static int decodeImage(DisplayDriver var0, ByteSource var1, int var2, int var3) {
        Object var4 = findDecoder(var1, var2, var3);
        if (var4 != null) {
            int var5 = prepareImage(var4, var0, var1, var2);
            if (var5 > 0) {
                int var6 = finishImage(var4, var0, var5, var1, var2, true);
                if (var6 != 0) {
                    return var6;
                }

                return var5;
            } else {
                return var5;
            }
        } else {
            return -1;
        }
    }

    public static Object findDecoder(ByteSource var0, int var1, int var2) {
        Object[] var3 = decoders;
        // createHandle must run first. The search goes from last index to first, so with both
        // decoders enabled, type 9 is tried before type 100.
        int var4 = var3.length;

        while (--var4 >= 0) {
            TextLayoutFlags var5 = (TextLayoutFlags)var3[var4];
            if (var5 != null && var5.acceptsAlt(var0, var1, var2)) {
                return var5;
            }
        }

        return null;
    }

    public static int prepareImage(Object var0, DisplayDriver var1, ByteSource var2, int var3) {
        TextLayoutFlags var4 = (TextLayoutFlags)var0;
        int var5 = var4.measureWidth(var2, var3);
        int var6 = var4.measureHeight(var2, var3);
        boolean var7 = var4.hasData(var2, var3);
        int var8 = var1.openOffscreenWithSize(var5, var6, var7);
        if (var8 < 0) {
            return var8;
        } else {
            // The new image is cleared and initialised before any decoding writes into it.
            var1.fillRegion(var8, 0, 0, 0);
            var1.drawPolygon(var8, 0, 0, var5, var6, 1, false);
            return var8;
        }
    }

    public static int finishImage(Object var0, DisplayDriver var1, int var2, ByteSource var3, int var4, boolean var5) {
        BaseTextRenderer.display = var1;
        int var6 = ((TextLayoutFlags)var0).decodeAlt(var3, var4, var2);
        if (var6 != 0) {
            // On failure, the image is freed only when var5 is true.
            if (var5) {
                releaseImage(var1, var2);
            }

            return var6;
        } else {
            return var2;
        }
    }

    public static void releaseImage(DisplayDriver var0, int var1) {
        var0.getLayerWidth(var1);
    }

    private static Object[] createDecoderTable() {
        int var0 = 0;
        // Counts the enabled types first, then fills the table from the top down. isDecoderEnabled
        // is read twice per type, so both reads must agree or the indices go out of range.
        if (isDecoderEnabled(100)) {
            ++var0;
        }

        if (isDecoderEnabled(9)) {
            ++var0;
        }

        Object[] var1 = new Object[var0];
        if (isDecoderEnabled(9)) {
            --var0;
            var1[var0] = loadDecoder(9);
        }

        if (isDecoderEnabled(100)) {
            --var0;
            var1[var0] = loadDecoder(100);
        }

        return var1;
    }

    private static ImageDecoderProvider getProvider() {
        return getDecoderFactory();
    }

    private static Object loadDecoder(int var0) {
        return getProvider().createDecoder(var0);
    }

    public static boolean isDecoderEnabled(int var0) {
        return DecoderProviders.isEnabled(var0);
    }

    public static ImageDecoderProvider getDecoderFactory() {
        return DecoderProviders.getDecoderFactory();
    }
}
