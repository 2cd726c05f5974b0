package com.fenreren.selroTra.metrics;

import selroTra.selroTra.ByteSource;

/**
 * Forwards each call to the same-named method of the resolved TextMetrics, looking it up again on
 * every call so nothing is cached.
 */
public class TextMetricsDelegate implements TextLayoutFlags {
    public byte flags;

    @Override
    public boolean acceptsAlt(ByteSource source, int offset, int length) {
        return currentMetrics().acceptsAlt(source, offset, length);
    }

    @Override
    public int decodeAlt(ByteSource source, int offset, int param) {
        return currentMetrics().decodeAlt(source, offset, param);
    }

    @Override
    public int measureHeight(ByteSource source, int offset) {
        return currentMetrics().measureHeight(source, offset);
    }

    @Override
    public int measureWidth(ByteSource source, int offset) {
        return currentMetrics().measureWidth(source, offset);
    }

    @Override
    public boolean isReady() {
        return currentMetrics().isReady();
    }

    @Override
    public boolean hasData(ByteSource source, int offset) {
        return currentMetrics().hasData(source, offset);
    }

    /**
     * A new resolution per call means a changed provider takes effect on the next call.
     */
    private TextMetrics currentMetrics() {
        return defaultMetrics();
    }

    public static TextMetrics defaultMetrics() {
        return MetricsLocator.resolveMetrics();
    }
}
