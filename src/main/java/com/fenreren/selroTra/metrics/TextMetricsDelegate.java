package com.fenreren.selroTra.metrics;

import selroTra.selroTra.ByteSource;

/**
 * The bmpm (type 9) decoder: forwards each call to the Alt group of the resolved TextMetrics,
 * looking it up again on every call so nothing is cached.
 */
public class TextMetricsDelegate implements TextLayoutFlags {
    public byte flags;

    @Override
    public boolean accepts(ByteSource source, int length, int hint) {
        return currentDecoderSupport().acceptsAlt(source, length, hint);
    }

    @Override
    public int decode(ByteSource source, int length, int imageLayer) {
        return currentDecoderSupport().decodeAlt(source, length, imageLayer);
    }

    @Override
    public int measureHeight(ByteSource source, int length) {
        return currentDecoderSupport().measureHeight(source, length);
    }

    @Override
    public int measureWidth(ByteSource source, int length) {
        return currentDecoderSupport().measureWidth(source, length);
    }

    @Override
    public boolean isReady() {
        return currentDecoderSupport().isReady();
    }

    @Override
    public boolean hasAlpha(ByteSource source, int length) {
        return currentDecoderSupport().hasAlphaAlt(source, length);
    }

    /**
     * A new resolution per call means a changed provider takes effect on the next call.
     */
    private TextMetrics currentDecoderSupport() {
        return defaultDecoderSupport();
    }

    public static TextMetrics defaultDecoderSupport() {
        return MetricsLocator.resolveDecoderSupport();
    }
}
