package com.fenreren.selroTra.metrics;

import com.pelreRix.selroTra.bosStackE.DecoderProviders;

public class MetricsLocator {
    /**
     * Returns the shared decoder support of DecoderProviders; FallbackMetricsLocator resolves
     * through the same call.
     */
    public static TextMetrics resolveDecoderSupport() {
        return DecoderProviders.getDecoderSupport();
    }
}
