package com.fenreren.selroTra.metrics;

import selroTra.selroTra.ByteSource;
import com.fenreren.display.metrics.passthrough.PassthroughLayout;
import com.fenreren.image.metrics.png.InterlacedLayout;
import com.fenreren.image.metrics.png.SequentialLayout;

/**
 * The first method group is served by sequential or interlaced, and the second by passthrough.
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
    public boolean accepts(ByteSource source, int offset, int length) {
        // Sequential is tried first. The layout that accepts stays active for pixelWidth,
        // pixelHeight, isValid and unpackPixels until another accept succeeds. A rejection leaves
        // active unchanged.
        if (sequential.accepts(source, offset, length)) {
            active = sequential;
            return true;
        }
        if (interlaced.accepts(source, offset, length)) {
            active = interlaced;
            return true;
        }
        return false;
    }

    @Override
    public int pixelWidth(ByteSource source, int offset) {
        return active.pixelWidth(source, offset);
    }

    @Override
    public int pixelHeight(ByteSource source, int offset) {
        return active.pixelHeight(source, offset);
    }

    @Override
    public boolean isValid(ByteSource source, int offset) {
        return active.isValid(source, offset);
    }

    @Override
    public int unpackPixels(ByteSource source, int offset, int param) {
        return active.unpackPixels(source, offset, param);
    }

    /**
     * Creates a new passthrough on every call; it must run before the alternate-group methods,
     * which use it.
     */
    @Override
    public boolean isReady() {
        passthrough = new PassthroughLayout();
        return passthrough.isReady();
    }

    @Override
    public boolean acceptsAlt(ByteSource source, int offset, int length) {
        return passthrough.accepts(source, offset, length);
    }

    @Override
    public int measureWidth(ByteSource source, int offset) {
        return passthrough.pixelWidth(source, offset);
    }

    @Override
    public int measureHeight(ByteSource source, int offset) {
        return passthrough.pixelHeight(source, offset);
    }

    @Override
    public boolean hasData(ByteSource source, int offset) {
        return passthrough.isValid(source, offset);
    }

    @Override
    public int decodeAlt(ByteSource source, int offset, int param) {
        return passthrough.unpackPixels(source, offset, param);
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
