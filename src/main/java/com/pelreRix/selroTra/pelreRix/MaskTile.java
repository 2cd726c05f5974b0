/*
 * Loads a tile from a byte source and, when header byte 4 is 0 and byte 5 is 1, fills a BitRaster
 * cache from the mask data stored after the header. MaskLayer tests and sets those bits through
 * getMaskMap, and the cast after createCache relies on newCache supplying a BitRaster.
 */
package com.pelreRix.selroTra.pelreRix;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Memory;
import com.pelreRix.selroTra.bosStackE.pelreRix.BaseKind;
import com.pelreRix.selroTra.bosStackE.pelreRix.ImageKind;

public class MaskTile extends CachedRaster {

    @Override
    protected boolean setRectangleFromSource(int id, ByteSource source) {
        if (super.setRectangleFromSource(id, source)) {
            switch (new BaseKind(source.getAddress()).getByte(4)) {
                case 0:
                    if (new ImageKind(source.getAddress()).getByte(5) == 1) {
                        // The mask data follows the 16-byte header at the given offset.
                        int offset = new ImageKind(source.getAddress()).getInt(8);
                        // Offset and size are ints at header bytes 8 and 12. Example: offset 8 and
                        // size 32 give a buffer from address + 24 to address + 56.
                        int size = new ImageKind(source.getAddress()).getInt(12);
                        int origin = source.getAddress() + 16 + offset;
                        ByteSource buffer = new ByteSource(origin, origin + size, Memory.getInstance());
                        // initFrom gets width and height from the shorts at header bytes 0 and 2,
                        // the buffer and its size.
                        createCache();
                        ((BitRaster)cache).initFrom(new BaseKind(source.getAddress()).readShort(0),
                                new BaseKind(source.getAddress()).readShort(2), buffer, size);
                    }
                    break;
                default:
                    break;
            }
            // Any other header still succeeds, with no mask loaded.
            return true;
        }
        return false;
    }

    @Override
    protected LayerBase newCache() {
        return new BitRaster();
    }

    public BitRaster getMaskMap() {
        return (BitRaster) cache;
    }
}
