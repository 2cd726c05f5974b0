package com.fenreren.selroTra.metrics;

import com.pelreRix.selroTra.bosStackE.ImageDecoderProvider;

/**
 * Builds the image decoders by type id: 9 ("bmpm") is served by the passthrough group of the
 * shared TextMetrics, 100 ("png") by its PNG group.
 */
public class DefaultDecoderProvider implements ImageDecoderProvider {

    @Override
    public Metrics createDecoder(int type) {
        switch (type) {
            case 9:
                return new DefaultMetricsProvider().createDecoder();
            case 100:
                return new FallbackMetricsProvider().createDecoder();
            default:
                return null;
        }
    }
}
