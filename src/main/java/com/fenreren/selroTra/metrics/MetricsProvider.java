package com.fenreren.selroTra.metrics;

import core.types.Handle;

/**
 * Factory whose implementations choose the concrete Metrics returned.
 */
public interface MetricsProvider extends Handle {
    Metrics createDecoder();
}
