package com.pelreRix.selroTra.bosStackD;

import selroTra.selroTra.ByteSource;
import selroTra.bosStackC.ValueCell;

import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.DisplayFlags;
import com.pelreRix.selroTra.PixelConstants;
import com.pelreRix.selroTra.bosStackC.PenState;
import com.fenreren.selroTra.DisplaySystem;

/**
 * Holds the slot table of registered sources. Handles carry the slot index in their top byte.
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

    public void setCapacity(int var1) {
        // Replaces the table, dropping every registered slot.
        this.slots = new ByteSource[var1];
    }

    public void clearSlots() {
        if (this.slots != null && this.slots.length > 0) {
            // After this call, addSlot throws NullPointerException until setCapacity is called
            // again.
            this.slots = null;
        }

    }

    public int addSlot(ByteSource var1) {
        // Scans from the highest index down and takes the first free slot. It returns -5 when
        // every slot is taken. The same source can be added more than once.
        ByteSource[] var2 = this.slots;
        int var3 = var2.length;

        do {
            if (--var3 < 0) {
                return -5;
            }
        } while(var2[var3] != null);

        var2[var3] = var1;
        return var3;
    }

    // the slot index is kept in the top byte of the handle
    public int getAlpha(int var1) {
        byte var2 = 24;
        // The unsigned shift keeps the index in 0..255 even when the top bit is set; 0x03000000
        // gives 3.
        return var1 >>> var2;
    }

    public boolean isAlphaFlagged(int var1) {
        return (var1 & 2) != 0;
    }

    public boolean hasBitOne(int var1) {
        return (var1 & 1) != 0;
    }

    public ByteSource getSlot(int var1) {
        // An empty slot gives null, and an index past the table throws
        // ArrayIndexOutOfBoundsException.
        return this.slots[var1];
    }

    public ByteSource getSlotByIndex(int var1) {
        return this.getSlot(this.getAlpha(var1));
    }

    public abstract int readHeaderWord(DisplaySystem var1, int var2);

    public abstract int readPixelRow(DisplaySystem var1, int var2, int var3);

    public abstract int readWidthInfo(DisplaySystem var1, ValueCell var2, int var3);

    public abstract int readHeightInfo(DisplaySystem var1, ValueCell var2, int var3);

    public abstract int readBitCount(DisplaySystem var1, int var2);

    public abstract int readPlaneCount(DisplaySystem var1, int var2);

    public abstract int readPalette(DisplaySystem var1, int var2, ByteSource var3, int var4);

    public abstract int decodeBlock(DisplayDriver var1, int var2, int var3, int var4, int var5, ByteSource var6, int var7, int var8);

    public abstract void drawImage(BitmapHeader var1, DisplayDriver var2, int var3);

    public abstract boolean isPixelSet(PenState var1, DisplayDriver var2, int var3, char var4);

    public abstract void fillPixels(PenState var1, DisplayDriver var2, int var3, int var4, int var5);

    public abstract int decodeScaled(DisplayDriver var1, int var2, int var3, int var4, int var5, ByteSource var6, int var7, int var8, float var9, float var10);
}
