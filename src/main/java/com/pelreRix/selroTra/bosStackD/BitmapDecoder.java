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
 * Reads bitmap headers at fixed byte offsets. When flag 16 is set in byte 4, the data is fetched
 * through the external loader before it is used, instead of being read in place.
 */
public class BitmapDecoder extends TextRenderer {
    /**
     * Bit values for the flags tested on header bytes 3 and 4; the methods below test the same
     * bits with literals.
     */
    public static final int FLAG_TOP_BIT = 128; // 0x80
    public static final int FLAG_64 = 64; // 0x40
    public static final int FLAG_32 = 32; // 0x20
    public static final int FLAG_16 = 16; // 0x10
    public static final int FLAG_8 = 8; // 0x08
    public static final int PLANE_COUNT = 3;
    public static final int HEADER_SIZE_16 = 16;
    public static final int MASK_15 = 0x0F;

    @Override
    public int addSlot(ByteSource var1) {
        int var2 = super.addSlot(var1);
        // -5 means the slot table is full. RLE data is still registered with the external loader,
        // and -5 is still returned to the caller.
        if (var2 == -5 && this.isRleEncoded(var1)) {
            BaseDrawer.getExternalLoaderIndirection().prepare(var1);
        }
        return var2;
    }

    @Override
    public int readPixelRow(DisplaySystem var1, int var2, int var3) {
        ByteSource var4 = this.getSlotByIndex(var2);
        // A var3 of 0 selects the width at byte 16; any other value selects the height at byte 17.
        return var3 == 0 ? this.getWidth(var4) : this.getHeight(var4);
    }

    @Override
    public int readWidthInfo(DisplaySystem var1, ValueCell var2, int var3) {
        // The offset is stored in header byte 19.
        return this.computeOffset(var1, var2, var3, 19);
    }

    @Override
    public int readHeightInfo(DisplaySystem var1, ValueCell var2, int var3) {
        // The offset is stored in header byte 18.
        return this.computeOffset(var1, var2, var3, 18);
    }

    @Override
    public int readHeaderWord(DisplaySystem var1, int var2) {
        ByteSource var3 = this.getSlot(var2);
        int var4 = this.getBitDepth(var3);
        if (this.isFlipped(var3)) {
            // Bit 256 marks a flipped bitmap. The bit depth is a single unsigned byte (at most
            // 255), so the two never overlap.
            var4 |= 256;
        }
        return var4;
    }

    @Override
    protected int getLineHeight(DisplaySystem var1, ByteSource var2) {
        return var1.getSymbol(var2.getAddress() + 10);
    }

    @Override
    protected int loadLayoutState(DisplaySystem var1, int var2, LayoutState var3) {
        ByteSource var4 = this.getSlotByIndex(var2);
        int var5 = var4.getAddress();
        boolean var6 = this.isFlipped(var4);
        int var9;
        if (this.isRleEncoded(var4)) {
            // the data is loaded first; the header offsets are then rebased onto the loaded copy
            Record var7 = new Record(0);
            int var8 = BaseDrawer.getExternalLoaderIndirection().readSamples(var7, var4, var2, true);
            // A failing load returns its code and leaves var3 untouched.
            if (var8 != 0) {
                return var8;
            }

            // Offsets are rebased from the stored start (+20) onto the loaded copy. With a copy at
            // 1000 and offsets 40, 100, 160 and end 200, the regions are [1000,1060), [1060,1120)
            // and [1120,1160).
            var9 = var7.getNext().getAddress();
            int var10 = var1.getFlags(var5 + 20);
            int var11 = var9 + var1.getFlags(var5 + 24) - var10;
            int var12 = var9 + var1.getFlags(var5 + 28) - var10;
            int var13 = var1.getFlags(var5 + 32);
            var3.setFirstRegion(new ByteSource(var9, var11, Memory.getInstance()));
            // A flipped bitmap has only the first region; the second and third are null.
            var3.setSecondRegion(var6 ? null : new ByteSource(var11, var12, Memory.getInstance()));
            var3.setThirdRegion(var6 ? null : new ByteSource(var12, var9 + var13 - var10, Memory.getInstance()));
            // Value 12 gets the raw end offset, not rebased, in both branches.
            var3.setValue(12, var13);
        } else {
            var9 = var5 + var1.getFlags(var5 + 20);
            int var14 = var5 + var1.getFlags(var5 + 24);
            int var15 = var5 + var1.getFlags(var5 + 28);
            int var16 = var1.getFlags(var5 + 32);
            var3.setFirstRegion(new ByteSource(var9, var14, Memory.getInstance()));
            var3.setSecondRegion(var6 ? null : new ByteSource(var14, var15, Memory.getInstance()));
            var3.setThirdRegion(var6 ? null : new ByteSource(var15, var5 + var16, Memory.getInstance()));
            var3.setValue(12, var16);
        }

        return 0;
    }

    @Override
    protected int drawGlyphRow(DisplayDriver var1, Viewport var2, ByteSource var3, int var4, int var5, BitmapHeader var6, int var7, int var8) {
        // Plain data is drawn directly from the stored bytes.
        if (!this.isRleEncoded(var3)) {
            return super.drawGlyphRow(var1, var2, var3, var4, var5, var6, var7, var8);
        } else {
            Record var9 = new Record(0);
            // RLE rows are decoded into var9 first, and drawing reads from that decoded buffer.
            int var10 = this.decodeRegion(var9, var3, var6.readShort(4), var6.readShort(6), var4, var5);
            if (var10 == 0) {
                var10 = super.drawBitmapRows(var1, var2, var9.getNext().getAddress(), var6, var7, var8);
                // The decoded buffer is released after drawing.
                this.releaseDecoder(var9);
            }

            return var10;
        }
    }

    @Override
    protected int sampleScaledPixel(ByteSource var1, int var2, int var3, int var4, int var5, int var6, int var7, int var8, int var9, int var10, float var11, float var12) {
        if (!this.isRleEncoded(var1)) {
            return super.sampleScaledPixel(var1, var2, var3, var4, var5, var6, var7, var8, var9, var10, var11, var12);
        } else {
            Record var13 = new Record(0);
            int var14 = this.decodeRegion(var13, var1, var9, var10, var2, var6);
            if (var14 == 0) {
                var14 = super.interpolateBilinear(var13.getNext().getAddress(), var3, var4, var5, var6, var7, var8, var11, var12);
                this.releaseDecoder(var13);
            }

            return var14;
        }
    }

    private int decodeRegion(Record var1, ByteSource var2, int var3, int var4, int var5, int var6) {
        // Requests ceilDivide(var3, var6) * var4 bytes starting at var5. For example, var3 10,
        // var6 4 and var4 2 give 3 * 2 = 6.
        int var7 = ceilDivide(var3, var6) * var4;
        return BaseDrawer.getExternalLoaderIndirection().readBytes(var1, var2, var5, var7);
    }

    private void releaseDecoder(Record var1) {
        BaseDrawer.getExternalLoaderIndirection().finish(var1);
    }

    @Override
    protected int getSpacing(DisplaySystem var1, ByteSource var2) {
        return var1.getSymbol(var2.getAddress() + 12);
    }

    @Override
    protected int getBitsPerPixel(ByteSource var1) {
        // The low two bits of byte 3 select 1, 2, 4 or 8 bits per pixel; a value of 2 gives 4.
        return 1 << (this.getFormatFlags(var1) & 3);
    }

    @Override
    protected int getLastCharCode(DisplaySystem var1, ByteSource var2) {
        // Flag 32 in byte 3 gives 2; otherwise the result is 1.
        boolean var3 = (this.getFormatFlags(var2) & 32) != 0;
        return var3 ? 2 : 1;
    }

    @Override
    protected int getDefaultAdvance(DisplaySystem var1, ByteSource var2) {
        return var1.getSymbol(var2.getAddress() + 8);
    }

    @Override
    protected int getGlyphWidth(DisplaySystem var1, ByteSource var2, ByteSource var3, int var4) {
        // With flag 64 set, each entry is a 16-bit symbol at index * 2. Otherwise each entry is
        // one unsigned byte.
        return this.isTopDown(var2) ? var1.getSymbol(var3.getAddress() + (var4 << 1)) : ByteAccess.readByte(var3, var4) & 255;
    }

    @Override
    protected int getFirstCharCode(DisplaySystem var1, ByteSource var2) {
        return var1.getSymbol(var2.getAddress() + 6);
    }

    @Override
    protected int getSpaceWidth(DisplaySystem var1, ByteSource var2) {
        return var1.getSymbol(var2.getAddress() + 14);
    }

    @Override
    protected int getTabWidth(DisplaySystem var1, ByteSource var2) {
        int var3 = this.getSpaceWidth(var1, var2);
        // Only the low nibble of byte 4 is used, so the RLE flag (16) is masked off. For example,
        // a nibble of 4 with a space width of 6 gives 24.
        return (this.getHeaderFlags(var2) & 15) * var3;
    }

    @Override
    protected boolean hasBigTable(DisplaySystem var1, ByteSource var2) {
        return (this.getFormatFlags(var2) & 16) != 0;
    }

    public void markDecoded(ByteSource var1) {
        ByteView var2 = new ByteView(var1.getAddress());
        // Sets flag 16 in byte 4 of the header in place, so isRleEncoded returns true afterwards.
        var2.setByte(4, BitUtil.setFlag(new ByteView(var1.getAddress()).getByte(4), 16));
    }

    public boolean isRleEncoded(ByteSource var1) {
        ByteView var2 = new ByteView(var1.getAddress());
        return BitUtil.hasFlag(var2.getByte(4), 16);
    }

    private boolean isTopDown(ByteSource var1) {
        return (this.getFormatFlags(var1) & 64) != 0;
    }

    private int getWidth(ByteSource var1) {
        ByteView var2 = new ByteView(var1.getAddress());
        return BitUtil.toUnsignedByte(var2.getByte(16));
    }

    private int getHeight(ByteSource var1) {
        ByteView var2 = new ByteView(var1.getAddress());
        return BitUtil.toUnsignedByte(var2.getByte(17));
    }

    private int getBitDepth(ByteSource var1) {
        ByteView var2 = new ByteView(var1.getAddress());
        return BitUtil.toUnsignedByte(var2.getByte(5));
    }

    private boolean isFlipped(ByteSource var1) {
        return (this.getFormatFlags(var1) & 8) != 0;
    }

    private int getFormatFlags(ByteSource var1) {
        ByteView var2 = new ByteView(var1.getAddress());
        return var2.getByte(3);
    }

    private int getHeaderFlags(ByteSource var1) {
        ByteView var2 = new ByteView(var1.getAddress());
        return var2.getByte(4);
    }

    private int computeOffset(DisplaySystem var1, ValueCell var2, int var3, int var4) {
        ByteSource var5 = this.getSlotByIndex(var3);
        // The byte at offset var4 (18 or 19) is an unsigned offset from the data start.
        byte var6 = Memory.getInstance().readByte(var5.getAddress() + var4);
        int var7 = BitUtil.toUnsignedByte(var6);
        if (this.isRleEncoded(var5)) {
            Record var8 = new Record(0);
            int var9 = BaseDrawer.getExternalLoaderIndirection().readSamples(var8, var5, var3, false);
            if (var9 != 0) {
                return var9;
            }

            // the offset is rebased from the stored base (byte 18) onto the loaded copy
            ByteView var10 = new ByteView(var5.getAddress());
            int var11 = BitUtil.toUnsignedByte(var10.getByte(18));
            // Example: a copy at 2000, a base of 20 and an offset of 30 give 2010. When var4 is
            // 18, var7 equals var11, so the result is the copy's own address.
            var2.setValue(0, var8.getNext().getAddress() - var11 + var7);
        } else {
            var2.setValue(0, var5.getAddress() + var7);
        }

        return 0;
    }
}
