package com.fenreren.selroTra.metrics;

import selroTra.selroTra.ByteSource;

/**
 * Maps the alternate method group onto the primary group of a TextMetrics resolved afresh on every
 * call.
 */
public class FallbackTextMetricsDelegate implements TextLayoutFlags {
    public byte flags;

    @Override
    public boolean acceptsAlt(ByteSource source, int offset, int length) {
        return currentMetrics().accepts(source, offset, length);
    }

    @Override
    public int decodeAlt(ByteSource source, int offset, int param) {
        return currentMetrics().unpackPixels(source, offset, param);
    }

    @Override
    public int measureHeight(ByteSource source, int offset) {
        return currentMetrics().pixelHeight(source, offset);
    }

    @Override
    public int measureWidth(ByteSource source, int offset) {
        return currentMetrics().pixelWidth(source, offset);
    }

    /**
     * Readiness here runs the target's initialize, not its isReady.
     */
    @Override
    public boolean isReady() {
        return currentMetrics().initialize();
    }

    @Override
    public boolean hasData(ByteSource source, int offset) {
        return currentMetrics().isValid(source, offset);
    }

    private TextMetrics currentMetrics() {
        return defaultMetrics();
    }

    public static TextMetrics defaultMetrics() {
        return FallbackMetricsLocator.resolveMetrics();
    }
}
