/*
 * Lays out the font tables as fixed cells from a base address. The three table references are
 * objects stored at offsets 0, 4 and 8 through setObject. Each getter casts the stored object back
 * to ByteSource. setValue writes ints, such as the glyph data offset at 12.
 */
package com.pelreRix.selroTra.bosStackD;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.DataView;

/**
 * The tables of a loaded font: the char, width and offset regions (object cells at 0, 4 and 8;
 * the last two are null for a monospace font) and the glyph data offset (int at 12).
 */
public class LayoutState extends DataView {

    public LayoutState(int address) {
        super(address);
    }

    public void setCharTable(ByteSource charTable) {
        setObject(0, charTable);
    }

    public void setWidthTable(ByteSource widthTable) {
        setObject(4, widthTable);
    }

    public void setOffsetTable(ByteSource offsetTable) {
        setObject(8, offsetTable);
    }

    /**
     * Writes an int at any offset; the glyph data offset belongs at 12, past the three object
     * cells.
     */
    public void setValue(int offset, int value) {
        set(offset, value);
    }

    public ByteSource getCharTable() {
        return (ByteSource) getObject(0);
    }

    public ByteSource getWidthTable() {
        return (ByteSource) getObject(4);
    }

    public ByteSource getOffsetTable() {
        return (ByteSource) getObject(8);
    }
}
