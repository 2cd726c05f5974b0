package com.fenreren.selroTra.metrics;

import selroTra.selroTra.ByteSource;
import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.DisplayFlags;
import com.pelreRix.selroTra.Viewport;

/**
 * Base of the image format decoders (the PNG layouts and PassthroughLayout), despite its name: it
 * accepts a source, gives its size and alpha, and unpacks its pixels into an image.
 */
public abstract class BaseTextRenderer implements DisplayFlags {
    public byte flags;

    /**
     * The driver whose image is being decoded, set by ImageDecoderRegistry.finishImage.
     */
    public static DisplayDriver display;

    protected DisplayDriver getDisplay() {
        return display;
    }

    protected Viewport getViewport(int imageLayer) {
        return getViewport(imageLayer, getDisplay());
    }

    /**
     * imageLayer must lie within displayDriver.offscreens, or the array access throws.
     */
    protected Viewport getViewport(int imageLayer, DisplayDriver displayDriver) {
        return displayDriver.offscreens[imageLayer];
    }

    public abstract boolean isReady();

    public abstract boolean accepts(ByteSource source, int length, int hint);

    public abstract int pixelWidth(ByteSource source, int length);

    public abstract int pixelHeight(ByteSource source, int length);

    public abstract boolean hasAlpha(ByteSource source, int length);

    public abstract int unpackPixels(ByteSource source, int length, int imageLayer);
}
