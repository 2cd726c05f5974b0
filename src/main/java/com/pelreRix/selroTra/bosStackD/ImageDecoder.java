package com.pelreRix.selroTra.bosStackD;

import selroTra.selroTra.ByteSource;
import selroTra.bosStackC.ValueCell;

import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.DisplayFlags;
import com.pelreRix.selroTra.PixelConstants;
import com.pelreRix.selroTra.bosStackC.PenState;
import com.fenreren.selroTra.DisplaySystem;

/**
 * The font engine's base, despite its name: it holds the slot table of registered fonts and
 * declares the font queries; it decodes no image. Font handles carry the slot index in their top
 * byte.
 */
public abstract class ImageDecoder implements PixelConstants, DisplayFlags {
    public static final int NO_RESULT = -1;
    public byte pixelFormat;
    public static final char SPACE = ' ';
    public static final char TAB = '\t';
    private static ImageDecoder instance;
    public ByteSource[] slots;

    public static ImageDecoder getInstance() {
        // The shared instance is always a BitmapDecoder.
        if (instance == null) {
            instance = new BitmapDecoder();
        }

        return instance;
    }

    public void setCapacity(int capacity) {
        // Replaces the table, dropping every registered slot.
        this.slots = new ByteSource[capacity];
    }

    public void clearSlots() {
        if (this.slots != null && this.slots.length > 0) {
            // After this call, addSlot throws NullPointerException until setCapacity is called
            // again.
            this.slots = null;
        }

    }

    public int addSlot(ByteSource font) {
        // Scans from the highest index down and takes the first free slot. It returns NO_FREE_SLOT
        // when every slot is taken. The same source can be added more than once.
        ByteSource[] table = this.slots;
        int slotIndex = table.length;

        do {
            if (--slotIndex < 0) {
                return NO_FREE_SLOT;
            }
        } while(table[slotIndex] != null);

        table[slotIndex] = font;
        return slotIndex;
    }

    // the slot index is kept in the top byte of the handle
    public int getSlotIndex(int fontHandle) {
        // The unsigned shift keeps the index in 0..255 even when the top bit is set; 0x03000000
        // gives 3.
        return fontHandle >>> 24;
    }

    public boolean isItalic(int fontHandle) {
        return (fontHandle & 2) != 0;
    }

    public boolean isBold(int fontHandle) {
        return (fontHandle & 1) != 0;
    }

    public ByteSource getSlot(int slotIndex) {
        // An empty slot gives null, and an index past the table throws
        // ArrayIndexOutOfBoundsException.
        return this.slots[slotIndex];
    }

    public ByteSource getSlotByHandle(int fontHandle) {
        return this.getSlot(this.getSlotIndex(fontHandle));
    }

    public abstract int getFontStylesAndFilters(DisplaySystem displaySystem, int slotIndex);

    public abstract int getArraySize(DisplaySystem displaySystem, int fontHandle, int arrayId);

    public abstract int getFontDescriptor(DisplaySystem displaySystem, ValueCell address, int fontHandle);

    public abstract int getFontIdentifiers(DisplaySystem displaySystem, ValueCell address, int fontHandle);

    public abstract int getFontHeight(DisplaySystem displaySystem, int fontHandle);

    public abstract int getFontBaseline(DisplaySystem displaySystem, int fontHandle);

    public abstract int charsWidth(DisplaySystem displaySystem, int fontHandle, ByteSource text, int length);

    public abstract int drawChars(DisplayDriver displayDriver, int viewportId, int fontHandle, int x, int y, ByteSource text, int length, int width);

    public abstract void fillGlyphHeader(BitmapHeader header, DisplayDriver displayDriver, int fontHandle);

    public abstract boolean prepareGlyphPen(PenState pen, DisplayDriver displayDriver, int fontHandle, char symbol);

    public abstract void drawGlyphPen(PenState pen, DisplayDriver displayDriver, int viewportId, int x, int y);

    public abstract int drawScaledChars(DisplayDriver displayDriver, int viewportId, int fontHandle, int x, int y, ByteSource text, int length, int width, float scaleX, float scaleY);
}
