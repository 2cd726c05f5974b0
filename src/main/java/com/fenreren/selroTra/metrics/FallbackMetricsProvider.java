package com.fenreren.selroTra.metrics;

public class FallbackMetricsProvider implements SecondaryMetricsProvider {
    public byte flags;

    /**
     * Returns a fresh fallback delegate on each call.
     */
    @Override
    public Metrics createDecoder() {
        return new FallbackTextMetricsDelegate();
    }

    /**
     * Always returns null.
     */
    public static FallbackMetricsProvider nullProvider() {
        return null;
    }
}
