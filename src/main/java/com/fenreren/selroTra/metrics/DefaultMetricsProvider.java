package com.fenreren.selroTra.metrics;

/**
 * Factory of the bmpm (type 9) decoder, a TextMetricsDelegate.
 */
public class DefaultMetricsProvider implements MetricsProvider {
    public byte flags;

    /**
     * Returns a fresh bmpm decoder on each call.
     */
    @Override
    public Metrics createDecoder() {
        return new TextMetricsDelegate();
    }

    /**
     * Always returns null.
     */
    public static DefaultMetricsProvider nullProvider() {
        return null;
    }
}
