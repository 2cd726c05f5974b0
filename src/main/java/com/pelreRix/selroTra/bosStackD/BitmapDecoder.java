package com.pelreRix.selroTra.bosStackD;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Memory;
import selroTra.selroTra.selroTra.ByteAccess;
import selroTra.bosStackC.ValueCell;

import com.pelreRix.selroTra.BaseDrawer;
import com.pelreRix.selroTra.BitUtil;
import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.Viewport;
import com.fenreren.selroTra.DisplaySystem;
import com.fenreren.selroTra.Record;

/**
 * The font format of the font engine, despite its name: it reads the font header at fixed byte
 * offsets. When flag 16 is set in byte 4, the font's data is fetched through the external loader
 * before it is used, instead of being read in place.
 */
public class BitmapDecoder extends TextRenderer {
    /**
     * Flag bits of header byte 3, and the mask of the tab width nibble of byte 4.
     */
    public static final int FLAG_TOP_BIT = 128; // 0x80
    public static final int FLAG_WIDE_WIDTHS = 64; // 0x40
    public static final int FLAG_WIDE_CHAR_CODES = 32; // 0x20
    public static final int FLAG_LONG_OFFSETS = 16; // 0x10
    public static final int FLAG_MONOSPACE = 8; // 0x08
    public static final int PLANE_COUNT = 3;
    public static final int HEADER_SIZE_16 = 16;
    public static final int TAB_WIDTH_MASK = 0x0F;

    @Override
    public int addSlot(ByteSource font) {
        int slotIndex = super.addSlot(font);
        // NO_FREE_SLOT means the slot table is full. Only then is a font with external data handed
        // to the external loader, and NO_FREE_SLOT is still returned to the caller.
        if (slotIndex == NO_FREE_SLOT && this.hasExternalData(font)) {
            BaseDrawer.getExternalLoaderIndirection().prepare(font);
        }
        return slotIndex;
    }

    @Override
    public int getArraySize(DisplaySystem displaySystem, int fontHandle, int arrayId) {
        ByteSource slot = this.getSlotByHandle(fontHandle);
        // An arrayId of 0 selects the size at byte 16; any other value selects the size at byte 17.
        return arrayId == 0 ? this.getFirstArraySize(slot) : this.getSecondArraySize(slot);
    }

    @Override
    public int getFontDescriptor(DisplaySystem displaySystem, ValueCell address, int fontHandle) {
        // The offset is stored in header byte 19.
        return this.locateTable(displaySystem, address, fontHandle, 19);
    }

    @Override
    public int getFontIdentifiers(DisplaySystem displaySystem, ValueCell address, int fontHandle) {
        // The offset is stored in header byte 18.
        return this.locateTable(displaySystem, address, fontHandle, 18);
    }

    @Override
    public int getFontStylesAndFilters(DisplaySystem displaySystem, int slotIndex) {
        ByteSource slot = this.getSlot(slotIndex);
        int styles = this.getStyles(slot);
        if (this.isMonospace(slot)) {
            // Bit 256 marks a monospace font. The styles are a single unsigned byte (at most
            // 255), so the two never overlap.
            styles |= 256;
        }
        return styles;
    }

    @Override
    protected int getLineHeight(DisplaySystem displaySystem, ByteSource slot) {
        return displaySystem.readChar(slot.getAddress() + 10);
    }

    @Override
    protected int loadLayoutState(DisplaySystem displaySystem, int fontHandle, LayoutState tables) {
        ByteSource slot = this.getSlotByHandle(fontHandle);
        int fontAddress = slot.getAddress();
        boolean monospace = this.isMonospace(slot);
        int charTableStart;
        if (this.hasExternalData(slot)) {
            // the data is loaded first; the header offsets are then rebased onto the loaded copy
            Record loaded = new Record(0);
            int err = BaseDrawer.getExternalLoaderIndirection().readSamples(loaded, slot, fontHandle, true);
            // A failing load returns its code and leaves tables untouched.
            if (err != 0) {
                return err;
            }

            // Offsets are rebased from the stored start (+20) onto the loaded copy. With a copy at
            // 1000 and offsets 40, 100, 160 and end 200, the regions are [1000,1060), [1060,1120)
            // and [1120,1160).
            charTableStart = loaded.getNext().getAddress();
            int charTableOffset = displaySystem.readInt(fontAddress + 20);
            int widthTableStart = charTableStart + displaySystem.readInt(fontAddress + 24) - charTableOffset;
            int offsetTableStart = charTableStart + displaySystem.readInt(fontAddress + 28) - charTableOffset;
            int glyphDataOffset = displaySystem.readInt(fontAddress + 32);
            tables.setCharTable(new ByteSource(charTableStart, widthTableStart, Memory.getInstance()));
            // A monospace font has only the char table; the width and offset tables are null.
            tables.setWidthTable(monospace ? null : new ByteSource(widthTableStart, offsetTableStart, Memory.getInstance()));
            tables.setOffsetTable(monospace ? null : new ByteSource(offsetTableStart, charTableStart + glyphDataOffset - charTableOffset, Memory.getInstance()));
            // Offset 12 gets the raw glyph data offset, not rebased, in both branches.
            tables.setValue(12, glyphDataOffset);
        } else {
            charTableStart = fontAddress + displaySystem.readInt(fontAddress + 20);
            int widthTableStart = fontAddress + displaySystem.readInt(fontAddress + 24);
            int offsetTableStart = fontAddress + displaySystem.readInt(fontAddress + 28);
            int glyphDataOffset = displaySystem.readInt(fontAddress + 32);
            tables.setCharTable(new ByteSource(charTableStart, widthTableStart, Memory.getInstance()));
            tables.setWidthTable(monospace ? null : new ByteSource(widthTableStart, offsetTableStart, Memory.getInstance()));
            tables.setOffsetTable(monospace ? null : new ByteSource(offsetTableStart, fontAddress + glyphDataOffset, Memory.getInstance()));
            tables.setValue(12, glyphDataOffset);
        }

        return 0;
    }

    @Override
    protected int drawGlyph(DisplayDriver displayDriver, Viewport viewport, ByteSource slot, int glyphOffset, int pixelsPerByte, BitmapHeader header, int startX, int startY) {
        // A font without external data is drawn directly from the stored bytes.
        if (!this.hasExternalData(slot)) {
            return super.drawGlyph(displayDriver, viewport, slot, glyphOffset, pixelsPerByte, header, startX, startY);
        } else {
            Record loaded = new Record(0);
            // External glyph bytes are first copied into loaded, and drawing reads from that copy.
            int result = this.loadGlyphBytes(loaded, slot, header.readShort(BitmapHeader.OFFSET_WIDTH), header.readShort(BitmapHeader.OFFSET_HEIGHT), glyphOffset, pixelsPerByte);
            if (result == 0) {
                result = super.drawBitmapRows(displayDriver, viewport, loaded.getNext().getAddress(), header, startX, startY);
                // The copy is released after drawing.
                this.releaseGlyphBytes(loaded);
            }

            return result;
        }
    }

    @Override
    protected int sampleScaledPixel(ByteSource slot, int glyphOffset, int px, int py, int bpp, int pixelsPerByte, int bytesPerRow, int mask, int charWidth, int lineHeight, float dx, float dy) {
        if (!this.hasExternalData(slot)) {
            return super.sampleScaledPixel(slot, glyphOffset, px, py, bpp, pixelsPerByte, bytesPerRow, mask, charWidth, lineHeight, dx, dy);
        } else {
            Record loaded = new Record(0);
            int result = this.loadGlyphBytes(loaded, slot, charWidth, lineHeight, glyphOffset, pixelsPerByte);
            if (result == 0) {
                result = super.interpolateBilinear(loaded.getNext().getAddress(), px, py, bpp, pixelsPerByte, bytesPerRow, mask, dx, dy);
                this.releaseGlyphBytes(loaded);
            }

            return result;
        }
    }

    private int loadGlyphBytes(Record loaded, ByteSource slot, int width, int height, int glyphOffset, int pixelsPerByte) {
        // Requests ceilDivide(width, pixelsPerByte) * height bytes starting at glyphOffset. For
        // example, width 10, pixelsPerByte 4 and height 2 give 3 * 2 = 6.
        int byteCount = ceilDivide(width, pixelsPerByte) * height;
        return BaseDrawer.getExternalLoaderIndirection().readBytes(loaded, slot, glyphOffset, byteCount);
    }

    private void releaseGlyphBytes(Record loaded) {
        BaseDrawer.getExternalLoaderIndirection().finish(loaded);
    }

    @Override
    protected int getBaseline(DisplaySystem displaySystem, ByteSource slot) {
        return displaySystem.readChar(slot.getAddress() + 12);
    }

    @Override
    protected int getBitsPerPixel(ByteSource slot) {
        // The low two bits of byte 3 select 1, 2, 4 or 8 bits per pixel; a value of 2 gives 4.
        return 1 << (this.getFormatFlags(slot) & 3);
    }

    @Override
    protected int getCharCodeSize(DisplaySystem displaySystem, ByteSource slot) {
        // Flag 32 in byte 3 gives 2; otherwise the result is 1.
        boolean wideCodes = (this.getFormatFlags(slot) & FLAG_WIDE_CHAR_CODES) != 0;
        return wideCodes ? 2 : 1;
    }

    @Override
    protected int getDefaultAdvance(DisplaySystem displaySystem, ByteSource slot) {
        return displaySystem.readChar(slot.getAddress() + 8);
    }

    @Override
    protected int getGlyphWidth(DisplaySystem displaySystem, ByteSource slot, ByteSource widthTable, int charIndex) {
        // With flag 64 set, each entry is a 16-bit value at index * 2. Otherwise each entry is
        // one unsigned byte.
        return this.hasWideWidths(slot) ? displaySystem.readChar(widthTable.getAddress() + (charIndex << 1)) : ByteAccess.readByte(widthTable, charIndex) & 255;
    }

    @Override
    protected int getGlyphCount(DisplaySystem displaySystem, ByteSource slot) {
        return displaySystem.readChar(slot.getAddress() + 6);
    }

    @Override
    protected int getSpaceWidth(DisplaySystem displaySystem, ByteSource slot) {
        return displaySystem.readChar(slot.getAddress() + 14);
    }

    @Override
    protected int getTabWidth(DisplaySystem displaySystem, ByteSource slot) {
        int spaceWidth = this.getSpaceWidth(displaySystem, slot);
        // Only the low nibble of byte 4 is used, so the external-data flag (16) is masked off. For
        // example, a nibble of 4 with a space width of 6 gives 24.
        return (this.getHeaderFlags(slot) & TAB_WIDTH_MASK) * spaceWidth;
    }

    @Override
    protected boolean hasLongOffsets(DisplaySystem displaySystem, ByteSource slot) {
        return (this.getFormatFlags(slot) & FLAG_LONG_OFFSETS) != 0;
    }

    public void markExternalData(ByteSource slot) {
        ByteView view = new ByteView(slot.getAddress());
        // Sets flag 16 in byte 4 of the header in place, marking the font's data as external.
        view.setByte(4, BitUtil.setFlag(new ByteView(slot.getAddress()).getByte(4), 16));
    }

    public boolean hasExternalData(ByteSource slot) {
        ByteView view = new ByteView(slot.getAddress());
        return BitUtil.hasFlag(view.getByte(4), 16);
    }

    private boolean hasWideWidths(ByteSource slot) {
        return (this.getFormatFlags(slot) & FLAG_WIDE_WIDTHS) != 0;
    }

    private int getFirstArraySize(ByteSource slot) {
        ByteView view = new ByteView(slot.getAddress());
        return BitUtil.toUnsignedByte(view.getByte(16));
    }

    private int getSecondArraySize(ByteSource slot) {
        ByteView view = new ByteView(slot.getAddress());
        return BitUtil.toUnsignedByte(view.getByte(17));
    }

    private int getStyles(ByteSource slot) {
        ByteView view = new ByteView(slot.getAddress());
        return BitUtil.toUnsignedByte(view.getByte(5));
    }

    private boolean isMonospace(ByteSource slot) {
        return (this.getFormatFlags(slot) & FLAG_MONOSPACE) != 0;
    }

    private int getFormatFlags(ByteSource slot) {
        ByteView view = new ByteView(slot.getAddress());
        return view.getByte(3);
    }

    private int getHeaderFlags(ByteSource slot) {
        ByteView view = new ByteView(slot.getAddress());
        return view.getByte(4);
    }

    private int locateTable(DisplaySystem displaySystem, ValueCell address, int fontHandle, int headerOffset) {
        ByteSource slot = this.getSlotByHandle(fontHandle);
        // The byte at offset headerOffset (18 or 19) is an unsigned offset from the data start.
        byte offsetByte = Memory.getInstance().readByte(slot.getAddress() + headerOffset);
        int tableOffset = BitUtil.toUnsignedByte(offsetByte);
        if (this.hasExternalData(slot)) {
            Record loaded = new Record(0);
            int err = BaseDrawer.getExternalLoaderIndirection().readSamples(loaded, slot, fontHandle, false);
            if (err != 0) {
                return err;
            }

            // the offset is rebased from the stored base (byte 18) onto the loaded copy
            ByteView view = new ByteView(slot.getAddress());
            int loadedBase = BitUtil.toUnsignedByte(view.getByte(18));
            // Example: a copy at 2000, a base of 20 and an offset of 30 give 2010. When
            // headerOffset is 18, tableOffset equals loadedBase, so the result is the copy's own
            // address.
            address.setValue(0, loaded.getNext().getAddress() - loadedBase + tableOffset);
        } else {
            address.setValue(0, slot.getAddress() + tableOffset);
        }

        return 0;
    }
}
