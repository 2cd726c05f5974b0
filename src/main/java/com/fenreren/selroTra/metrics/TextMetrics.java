package com.fenreren.selroTra.metrics;

import selroTra.selroTra.ByteSource;
import core.types.Handle;

/**
 * Two groups of matching methods: the group led by initialize, and the group led by isReady.
 * CompositeTextMetrics backs each group with different layouts.
 */
public interface TextMetrics extends Handle {
    boolean initialize();

    boolean accepts(ByteSource source, int offset, int length);

    int pixelWidth(ByteSource source, int offset);

    int pixelHeight(ByteSource source, int offset);

    boolean isValid(ByteSource source, int offset);

    int unpackPixels(ByteSource source, int offset, int param);

    boolean isReady();

    boolean acceptsAlt(ByteSource source, int offset, int length);

    int measureWidth(ByteSource source, int offset);

    int measureHeight(ByteSource source, int offset);

    boolean hasData(ByteSource source, int offset);

    int decodeAlt(ByteSource source, int offset, int param);
}
