package com.fenreren.selroTra.metrics;

import selroTra.selroTra.ByteSource;
import core.types.Handle;

/**
 * The decoder support that DecoderProviders.getDecoderSupport returns, in two groups of matching
 * methods: the PNG group led by initialize, and the bmpm (Alt) group led by isReady.
 * CompositeTextMetrics backs the first with the PNG layouts and the second with PassthroughLayout.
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
