package com.pelreRix.selroTra.pelreRix;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Memory;
import com.pelreRix.selroTra.bosStackE.pelreRix.BaseKind;
import com.pelreRix.selroTra.bosStackE.pelreRix.ImageKind;

public class MaskTile extends CachedRaster {

    @Override
    protected boolean setRectangleFromSource(int mode, ByteSource source) {
        if (super.setRectangleFromSource(mode, source)) {
            switch (new BaseKind(source.address()).readField(4)) {
                case 0:
                    if (new ImageKind(source.address()).readField(5) == 1) {
                        // The mask data follows the 16-byte header at the given offset.
                        int offset = new ImageKind(source.address()).readInt(8);
                        int size = new ImageKind(source.address()).readInt(12);
                        int origin = source.address() + 16 + offset;
                        ByteSource buffer = new ByteSource(origin, origin + size, Memory.defaultSource());
                        createCache();
                        ((BitRaster)cache).initFrom(new BaseKind(source.address()).readShort(0),
                                new BaseKind(source.address()).readShort(2), buffer, size);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    protected LayerBase newCache() {
        return new BitRaster();
    }

    public BitRaster getRunMap() {
        return (BitRaster) cache;
    }
}
