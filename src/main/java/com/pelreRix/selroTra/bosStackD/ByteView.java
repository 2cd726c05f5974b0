/*
 * Writes single bytes at offsets from the address given at construction, through DataView.set.
 */
package com.pelreRix.selroTra.bosStackD;

import selroTra.selroTra.DataView;

/**
 * A byte view over absolute memory, used to read and mark font header bytes in place.
 */
public class ByteView extends DataView {

    public ByteView(int address) {
        super(address);
    }

    public void setByte(int offset, byte value) {
        set(offset, value);
    }
}
