package com.fenreren.selroTra.metrics;

import com.pelreRix.selroTra.bosStackE.DecoderProviders;

public class MetricsLocator {
    /**
     * FallbackMetricsLocator resolves through the same DecoderProviders call.
     */
    public static TextMetrics resolveDecoderSupport() {
        return DecoderProviders.getDecoderSupport();
    }
}
