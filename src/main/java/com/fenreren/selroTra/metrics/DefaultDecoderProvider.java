/*
 * Maps an image type id to a new decoder: a new provider is made on each call and builds one
 * decoder.
 */
package com.fenreren.selroTra.metrics;

import com.pelreRix.selroTra.bosStackE.ImageDecoderProvider;

/**
 * Builds the image decoder for a type id: 9 ("bmpm") gives a TextMetricsDelegate, served by the
 * bmpm (Alt) group of the shared TextMetrics, and 100 ("png") a FallbackTextMetricsDelegate,
 * served by its PNG group. Other ids give null.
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
