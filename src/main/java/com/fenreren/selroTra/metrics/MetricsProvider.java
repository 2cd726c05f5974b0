package com.fenreren.selroTra.metrics;

import core.types.Handle;

/**
 * Factory of the bmpm decoder (DefaultMetricsProvider); SecondaryMetricsProvider is the one of the
 * png decoder.
 */
public interface MetricsProvider extends Handle {
    Metrics createDecoder();
}
