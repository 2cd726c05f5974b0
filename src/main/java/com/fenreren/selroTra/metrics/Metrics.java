package com.fenreren.selroTra.metrics;

/**
 * An image decoder as the factories return it; it has no members and serves as the common return
 * type of ImageDecoderProvider.createDecoder and the provider factories.
 */
public interface Metrics {
}
