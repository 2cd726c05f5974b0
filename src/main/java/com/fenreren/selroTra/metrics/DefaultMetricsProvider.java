package com.fenreren.selroTra.metrics;

public class DefaultMetricsProvider implements MetricsProvider {
    public byte flags;

    /**
     * Returns a fresh delegate on each call.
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
