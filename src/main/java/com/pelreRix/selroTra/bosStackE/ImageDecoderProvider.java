/*
 * Service whose createDecoder builds the decoder object for a numeric type.
 */
package com.pelreRix.selroTra.bosStackE;

import selroTra.selroTra.Service;

import com.fenreren.selroTra.metrics.Metrics;

public interface ImageDecoderProvider extends Service {
    Metrics createDecoder(int type);
}
