package com.fenreren.selroTra.metrics;

import selroTra.selroTra.ByteSource;
import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.DisplayFlags;
import com.pelreRix.selroTra.Viewport;

public abstract class BaseTextRenderer implements DisplayFlags {
    public byte flags;

    /**
     * The driver whose image is being decoded, set by ImageDecoderRegistry.finishImage.
     */
    public static DisplayDriver display;

    protected DisplayDriver getDisplayState() {
        return display;
    }

    protected Viewport getDisplayItem(int itemIndex) {
        return getDisplayItemFor(itemIndex, getDisplayState());
    }

    /**
     * itemIndex must lie within dev.offscreens, or the array access throws.
     */
    protected Viewport getDisplayItemFor(int itemIndex, DisplayDriver dev) {
        return dev.offscreens[itemIndex];
    }

    public abstract boolean isReady();

    public abstract boolean accepts(ByteSource source, int offset, int length);

    public abstract int pixelWidth(ByteSource source, int offset);

    public abstract int pixelHeight(ByteSource source, int offset);

    public abstract boolean isValid(ByteSource source, int offset);

    public abstract int unpackPixels(ByteSource source, int offset, int param);
}
