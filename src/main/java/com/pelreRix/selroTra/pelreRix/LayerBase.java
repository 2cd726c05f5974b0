package com.pelreRix.selroTra.pelreRix;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Memory;
import selroTra.selroTra.selroTra.ByteAccess;
import com.pelreRix.pelreRix.NativeMemory;
import com.pelreRix.selroTra.DisplayFlags;

/**
 *  Per-pixel layer data held in a buffer that is either allocated by the
 *  layer itself or attached from an existing source.
 */
public abstract class LayerBase implements DisplayFlags {

    // ------------------------------------------------------------------------
    // Instance attributes
    public byte opacity;

    // ------------------------------------------------------------------------
    // Buffer state
    private int[]      backingArray;
    protected ByteSource buffer;
    protected char     rowWidth;
    private boolean    ownsBuffer;
    private byte       mode;

    // ------------------------------------------------------------------------
    /**
     *  Frees the buffer if this layer allocated it.
     */
    public void release() {
        // Only a buffer this layer allocated is dropped; an attached buffer is left in place and
        // stays referenced.
        if (buffer != null) {
            if (ownsBuffer) {
                dropBackingArray();
                buffer = null;
                return;
            }
        }
    }

    public void reset() {
    }

    public abstract boolean allocate(int width, int height);

    /**
     * The caller keeps ownership of the buffer, so release() will not drop it; the height is not
     * stored.
     */
    protected void attach(int width, int height, ByteSource buffer) {
        setBuffer(width, buffer, false);
    }

    /**
     * Returns false and leaves the current buffer untouched when no buffer could be made.
     */
    protected boolean allocateBuffer(int width, int height, int wordCount) {
        ByteSource buffer = makeBuffer(wordCount);
        if (buffer == null) {
            return false;
        }
        setBuffer(width, buffer, true);
        return true;
    }

    private void setBuffer(int width, ByteSource newBuffer, boolean owned) {
        buffer = newBuffer;
        // Only the low 16 bits of the width are kept, so widths above 65535 wrap.
        rowWidth = (char) width;
        ownsBuffer = owned;
    }

    private ByteSource makeBuffer(int wordCount) {
        return allocatePixels(wordCount);
    }

    private ByteSource createNativeBuffer(int wordCount) {
        int address = NativeMemory.reserve(wordCount << 2);
        if (address == -1) {
            return null;
        }
        return new ByteSource(address, wordCount, Memory.getInstance());
    }

    private ByteSource allocatePixels(int wordCount) {
        // The array is kept in a field beside its wrapped view so dropBackingArray can drop it on
        // release.
        backingArray = new int[wordCount];
        return ByteAccess.wrap(backingArray);
    }

    private void releaseNative() {
        if (buffer != null) {
            NativeMemory.free(buffer.getAddress());
            buffer = null;
        }
    }

    private void dropBackingArray() {
        backingArray = null;
    }
}
