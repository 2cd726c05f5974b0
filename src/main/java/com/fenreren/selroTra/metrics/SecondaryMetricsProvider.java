package com.fenreren.selroTra.metrics;

import core.types.Handle;

/**
 * Factory of the png decoder (FallbackMetricsProvider).
 */
public interface SecondaryMetricsProvider extends Handle {
    Metrics createDecoder();
}
