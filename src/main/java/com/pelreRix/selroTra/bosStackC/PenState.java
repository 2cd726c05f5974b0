/*
 * Adds a pen type over a bitmap header, with three byte-size constants; each constructor passes a
 * char or int address, or a byte source and index, to the superclass unchanged.
 */
package com.pelreRix.selroTra.bosStackC;

import selroTra.selroTra.ByteSource;

import com.pelreRix.selroTra.bosStackD.BitmapHeader;

public class PenState extends BitmapHeader {
    
    public static final int SIZE_SMALL = 12;
    public static final int SIZE_MEDIUM = 16;
    public static final int SIZE_LARGE = 18;
    
    public PenState(char address) {
        super(address);
    }
    
    public PenState(int address) {
        super(address);
    }
    
    public PenState(ByteSource src, char index) {
        super(src, index);
    }
    
    public PenState(ByteSource src, int index) {
        super(src, index);
    }
}
