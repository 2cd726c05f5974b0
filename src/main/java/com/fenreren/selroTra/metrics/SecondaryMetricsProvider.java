package com.fenreren.selroTra.metrics;

import core.types.Handle;

public interface SecondaryMetricsProvider extends Handle {
    Metrics createDecoder();
}
