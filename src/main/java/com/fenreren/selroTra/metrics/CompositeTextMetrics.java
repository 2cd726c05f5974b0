package com.fenreren.selroTra.metrics;

import selroTra.selroTra.ByteSource;
import com.fenreren.display.metrics.passthrough.PassthroughLayout;
import com.fenreren.image.metrics.png.InterlacedLayout;
import com.fenreren.image.metrics.png.SequentialLayout;

/**
 * The decoder support: the PNG group is served by sequential or interlaced, and the bmpm (Alt)
 * group by passthrough.
 */
public class CompositeTextMetrics implements TextMetrics {
    public byte flags;
    static CompositeTextMetrics instance;
    BaseTextRenderer active;

    SequentialLayout sequential;
    InterlacedLayout interlaced;
    PassthroughLayout passthrough;

    /**
     * Must run before accepts, which uses both layouts.
     */
    @Override
    public boolean initialize() {
        sequential = new SequentialLayout();
        interlaced = new InterlacedLayout();
        return true;
    }

    @Override
    public boolean accepts(ByteSource source, int length, int hint) {
        // Sequential is tried first. The layout that accepts stays active for pixelWidth,
        // pixelHeight, hasAlpha and unpackPixels until another accept succeeds. A rejection leaves
        // active unchanged.
        if (sequential.accepts(source, length, hint)) {
            active = sequential;
            return true;
        }
        if (interlaced.accepts(source, length, hint)) {
            active = interlaced;
            return true;
        }
        return false;
    }

    @Override
    public int pixelWidth(ByteSource source, int length) {
        return active.pixelWidth(source, length);
    }

    @Override
    public int pixelHeight(ByteSource source, int length) {
        return active.pixelHeight(source, length);
    }

    @Override
    public boolean hasAlpha(ByteSource source, int length) {
        return active.hasAlpha(source, length);
    }

    @Override
    public int unpackPixels(ByteSource source, int length, int imageLayer) {
        return active.unpackPixels(source, length, imageLayer);
    }

    /**
     * Creates a new passthrough on every call; it must run before the other Alt-group methods,
     * which use it.
     */
    @Override
    public boolean isReady() {
        passthrough = new PassthroughLayout();
        return passthrough.isReady();
    }

    @Override
    public boolean acceptsAlt(ByteSource source, int length, int hint) {
        return passthrough.accepts(source, length, hint);
    }

    @Override
    public int measureWidth(ByteSource source, int length) {
        return passthrough.pixelWidth(source, length);
    }

    @Override
    public int measureHeight(ByteSource source, int length) {
        return passthrough.pixelHeight(source, length);
    }

    @Override
    public boolean hasAlphaAlt(ByteSource source, int length) {
        return passthrough.hasAlpha(source, length);
    }

    @Override
    public int decodeAlt(ByteSource source, int length, int imageLayer) {
        return passthrough.unpackPixels(source, length, imageLayer);
    }

    /**
     * The shared instance is created on the first call.
     */
    public static CompositeTextMetrics getInstance() {
        if (instance == null) {
            instance = new CompositeTextMetrics();
        }
        return instance;
    }
}
