/*
 * Loads a tile from a byte source and, when header byte 4 is 0 and byte 5 is 3, attaches the
 * per-pixel alpha bytes stored after the header as the tile's cache. AlphaLayer reads and writes
 * those bytes through getAlphaMap, and the cast after createCache relies on newCache supplying an
 * AlphaBuffer.
 */
package com.pelreRix.selroTra.pelreRix;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Memory;
import com.pelreRix.selroTra.bosStackE.pelreRix.BaseKind;
import com.pelreRix.selroTra.bosStackE.pelreRix.ImageKind;

public class AlphaTile extends CachedRaster {

    @Override
    protected boolean setRectangleFromSource(int id, ByteSource source) {
        if (super.setRectangleFromSource(id, source)) {
            switch (new BaseKind(source.getAddress()).getByte(4)) {
                case 0:
                    if (new ImageKind(source.getAddress()).getByte(5) == 3) {
                        // The alpha data follows the 16-byte header at the given offset.
                        int offset = new ImageKind(source.getAddress()).getInt(8);
                        // Offset and size are ints at header bytes 8 and 12. Example: offset 4 and
                        // size 64 give a buffer from address + 20 to address + 84.
                        int size = new ImageKind(source.getAddress()).getInt(12);
                        int origin = source.getAddress() + 16 + offset;
                        ByteSource buffer = new ByteSource(origin, origin + size, Memory.getInstance());
                        // Width and height come from the shorts at header bytes 0 and 2, and
                        // attach marks the buffer as not owned, so release leaves it in place.
                        createCache();
                        ((AlphaBuffer)cache).attach(new BaseKind(source.getAddress()).readShort(0),
                                new BaseKind(source.getAddress()).readShort(2), buffer);
                    }
                    break;
                default:
                    break;
            }
            // Any other header still succeeds, with no alpha data attached.
            return true;
        }
        return false;
    }

    @Override
    protected LayerBase newCache() {
        return new AlphaBuffer();
    }

    public AlphaMap getAlphaMap() {
        return (AlphaMap) cache;
    }
}
