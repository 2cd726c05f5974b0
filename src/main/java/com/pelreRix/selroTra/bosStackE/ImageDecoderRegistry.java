/*
 * Keeps a static table of image decoders and uses it to turn a source into an offscreen image.
 * initDecoders must run first: it builds the table from the enabled types through the provider and
 * drops decoders that are not ready. decodeImage then picks the first decoder that accepts the
 * source and opens an offscreen of the size that decoder reports. It draws a rectangle in color
 * 0,0,0 over that area and decodes into the image, freeing it if decoding fails.
 */
package com.pelreRix.selroTra.bosStackE;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Key;
import selroTra.selroTra.selroTra.ByteAccess;

import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.DisplayFlags;
import com.fenreren.selroTra.ResultCodes;
import com.fenreren.selroTra.metrics.BaseTextRenderer;
import com.fenreren.selroTra.metrics.TextLayoutFlags;

public class ImageDecoderRegistry implements DisplayFlags, ResultCodes {
    public byte pixelFormat;
    public static final Key DECODERS_TABLE_KEY = ByteAccess.createKey("IMAGE_DECODERS_TABLE");
    public static Object[] decoders;

    public static void initDecoders() {
        if (decoders == null) {
            // The table is stored in the static field before the loop, so the nulls written below
            // land in decoders itself. The length stays the same, and findDecoder skips the null
            // entries.
            Object[] table = decoders = createDecoderTable();
            int index = table.length;

            // decoders that report themselves unavailable are dropped
            while (--index >= 0) {
                if (!((TextLayoutFlags)table[index]).isReady()) {
                    table[index] = null;
                }
            }
        }

    }

    /**
     * Returns the image handle on success. Otherwise it returns the decoder's error after freeing
     * the image, the negative openOffscreenWithSize code, or NOT_FOUND when no decoder accepts the
     * source. A handle of 0 is returned without decoding.
     */
    public static int decodeImage(DisplayDriver displayDriver, ByteSource source, int length, int hint) {
        Object decoder = findDecoder(source, length, hint);
        if (decoder != null) {
            int image = prepareImage(decoder, displayDriver, source, length);
            if (image > 0) {
                // finishImage returns the image handle on success and the decoder's nonzero code
                // on failure, so the value returned here is whichever of the two finishImage gave.
                int result = finishImage(decoder, displayDriver, image, source, length, true);
                if (result != 0) {
                    return result;
                }

                return image;
            } else {
                return image;
            }
        } else {
            return NOT_FOUND;
        }
    }

    public static Object findDecoder(ByteSource source, int length, int hint) {
        Object[] table = decoders;
        // initDecoders must run first. The search goes from last index to first, so with both
        // decoders enabled, type 9 is tried before type 100.
        int index = table.length;

        while (--index >= 0) {
            TextLayoutFlags decoder = (TextLayoutFlags)table[index];
            if (decoder != null && decoder.accepts(source, length, hint)) {
                return decoder;
            }
        }

        return null;
    }

    public static int prepareImage(Object decoder, DisplayDriver displayDriver, ByteSource source, int length) {
        TextLayoutFlags formatDecoder = (TextLayoutFlags)decoder;
        int width = formatDecoder.measureWidth(source, length);
        int height = formatDecoder.measureHeight(source, length);
        boolean hasAlpha = formatDecoder.hasAlpha(source, length);
        int image = displayDriver.openOffscreenWithSize(width, height, hasAlpha);
        // A negative handle from openOffscreenWithSize is passed back as the error.
        if (image < 0) {
            return image;
        } else {
            // Before decoding, a rectangle in color 0,0,0 is drawn over the whole width by height
            // area.
            displayDriver.setAvailableColor(image, 0, 0, 0);
            displayDriver.drawRect(image, 0, 0, width, height, 1, false);
            return image;
        }
    }

    public static int finishImage(Object decoder, DisplayDriver displayDriver, int image, ByteSource source, int length, boolean freeOnError) {
        // decode runs with this driver in the shared static BaseTextRenderer.display, which stays
        // set after the call.
        BaseTextRenderer.display = displayDriver;
        int result = ((TextLayoutFlags)decoder).decode(source, length, image);
        if (result != 0) {
            // On failure, the image is freed only when freeOnError is true.
            if (freeOnError) {
                releaseImage(displayDriver, image);
            }

            return result;
        } else {
            return image;
        }
    }

    public static void releaseImage(DisplayDriver displayDriver, int image) {
        displayDriver.freeOffscreen(image);
    }

    private static Object[] createDecoderTable() {
        // Counts the enabled types first to size the array, then fills it from the end down. With
        // both enabled, type 9 goes to index 1 and type 100 to index 0; with only one enabled,
        // that one takes index 0.
        int count = 0;
        if (isDecoderEnabled(100)) {
            ++count;
        }

        if (isDecoderEnabled(9)) {
            ++count;
        }

        Object[] table = new Object[count];
        if (isDecoderEnabled(9)) {
            --count;
            table[count] = loadDecoder(9);
        }

        if (isDecoderEnabled(100)) {
            --count;
            table[count] = loadDecoder(100);
        }

        return table;
    }

    private static ImageDecoderProvider getProvider() {
        return getDecoderFactory();
    }

    /**
     * Asks the provider from DecoderProviders, which is created on first use, to build the decoder
     * for the type.
     */
    private static Object loadDecoder(int type) {
        return getProvider().createDecoder(type);
    }

    /**
     * Only types 9 and 100 can be enabled; any other type gives false.
     */
    public static boolean isDecoderEnabled(int type) {
        return DecoderProviders.isEnabled(type);
    }

    public static ImageDecoderProvider getDecoderFactory() {
        return DecoderProviders.getDecoderFactory();
    }
}
