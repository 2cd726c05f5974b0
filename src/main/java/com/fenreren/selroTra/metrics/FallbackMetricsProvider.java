package com.fenreren.selroTra.metrics;

/**
 * Factory of the png (type 100) decoder, a FallbackTextMetricsDelegate.
 */
public class FallbackMetricsProvider implements SecondaryMetricsProvider {
    public byte flags;

    /**
     * Returns a fresh png decoder on each call.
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
