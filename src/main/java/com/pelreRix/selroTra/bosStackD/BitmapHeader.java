package com.pelreRix.selroTra.bosStackD;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.DataView;

/**
 * A data view over the glyph header that TextRenderer.fillGlyphHeader fills, and that PenState
 * extends for the brush. The constants name byte positions in it, and the constructors only pass
 * their arguments on.
 */
public class BitmapHeader extends DataView {
    public static final int OFFSET_FONT_HANDLE = 0;
    public static final int OFFSET_WIDTH = 4;
    public static final int OFFSET_HEIGHT = 6;
    public static final int OFFSET_VALUE_MASK = 8;
    public static final int OFFSET_ALPHA_ADJUSTMENT = 9;
    public static final int OFFSET_PIXEL_MASK = 10;
    public static final int OFFSET_BPP_FLAGS = 11;
    public static final int OFFSET_GLYPH_DATA = 12;
    public static final int HEADER_OFFSET_15 = 15;
    public static final int OFFSET_BRUSH_CHAR = 16;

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
