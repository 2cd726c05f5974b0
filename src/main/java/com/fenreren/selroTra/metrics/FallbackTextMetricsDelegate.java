/*
 * Each call resolves the decoder support through FallbackMetricsLocator, forwards its arguments
 * unchanged and returns the result as is. Nothing is stored between calls, so any order the PNG
 * group needs, such as a successful accepts before the size or decode queries, rests on the state
 * of the resolved support.
 */
package com.fenreren.selroTra.metrics;

import selroTra.selroTra.ByteSource;

/**
 * The png (type 100) decoder: serves the decoder calls from the PNG group of a TextMetrics
 * resolved afresh on every call.
 */
public class FallbackTextMetricsDelegate implements TextLayoutFlags {
    public byte flags;

    @Override
    public boolean accepts(ByteSource source, int length, int hint) {
        return currentDecoderSupport().accepts(source, length, hint);
    }

    @Override
    public int decode(ByteSource source, int length, int imageLayer) {
        return currentDecoderSupport().unpackPixels(source, length, imageLayer);
    }

    @Override
    public int measureHeight(ByteSource source, int length) {
        return currentDecoderSupport().pixelHeight(source, length);
    }

    @Override
    public int measureWidth(ByteSource source, int length) {
        return currentDecoderSupport().pixelWidth(source, length);
    }

    /**
     * Maps to initialize, since isReady on TextMetrics belongs to the Alt group.
     */
    @Override
    public boolean isReady() {
        return currentDecoderSupport().initialize();
    }

    @Override
    public boolean hasAlpha(ByteSource source, int length) {
        return currentDecoderSupport().hasAlpha(source, length);
    }

    /**
     * The support is looked up on each call, so a different support returned by DecoderProviders
     * takes effect on the very next call.
     */
    private TextMetrics currentDecoderSupport() {
        return defaultDecoderSupport();
    }

    public static TextMetrics defaultDecoderSupport() {
        return FallbackMetricsLocator.resolveDecoderSupport();
    }
}
