package com.fenreren.selroTra.metrics;

import selroTra.selroTra.ByteSource;
import core.types.Handle;

/**
 * Two groups of matching methods: the group led by initialize, and the group led by isReady.
 * CompositeTextMetrics backs each group with different layouts.
 */
public interface TextMetrics extends Handle {
    boolean initialize();

    boolean accepts(ByteSource source, int length, int hint);

    int pixelWidth(ByteSource source, int length);

    int pixelHeight(ByteSource source, int length);

    boolean hasAlpha(ByteSource source, int length);

    int unpackPixels(ByteSource source, int length, int imageLayer);

    boolean isReady();

    boolean acceptsAlt(ByteSource source, int length, int hint);

    int measureWidth(ByteSource source, int length);

    int measureHeight(ByteSource source, int length);

    boolean hasAlphaAlt(ByteSource source, int length);

    int decodeAlt(ByteSource source, int length, int imageLayer);
}
