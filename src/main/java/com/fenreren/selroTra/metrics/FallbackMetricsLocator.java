package com.fenreren.selroTra.metrics;

import com.pelreRix.selroTra.bosStackE.DecoderProviders;

public class FallbackMetricsLocator {
    /**
     * Returns the shared decoder support of DecoderProviders, through the same call as
     * MetricsLocator.
     */
    public static TextMetrics resolveDecoderSupport() {
        return DecoderProviders.getDecoderSupport();
    }
}
