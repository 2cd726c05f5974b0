package com.fenreren.selroTra.metrics;

/**
 * Has no members; it serves as the common return type of the provider factories.
 */
public interface Metrics {
}
