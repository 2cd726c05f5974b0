package com.pelreRix.selroTra.bosStackD;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.DataView;

/**
 * A data view over the glyph header that TextRenderer.fillGlyphHeader fills, and that PenState
 * extends for the brush. The constants name byte positions in it, and the constructors only pass
 * their arguments on.
 */
public class BitmapHeader extends DataView {
    public static final int OFFSET_0 = 0;
    public static final int OFFSET_4 = 4;
    public static final int OFFSET_6 = 6;
    public static final int OFFSET_8 = 8;
    public static final int OFFSET_9 = 9;
    public static final int OFFSET_10 = 10;
    public static final int OFFSET_11 = 11;
    public static final int OFFSET_12 = 12;
    public static final int HEADER_OFFSET_15 = 15;
    public static final int HEADER_OFFSET_16 = 16;

    public BitmapHeader(char address) {
        super(address);
    }

    public BitmapHeader(int address) {
        super(address);
    }

    public BitmapHeader(ByteSource source, char index) {
        super(source, index);
    }

    public BitmapHeader(ByteSource source, int index) {
        super(source, index);
    }
}
