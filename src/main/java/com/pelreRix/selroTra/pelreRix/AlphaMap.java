package com.pelreRix.selroTra.pelreRix;

/**
 *  Layer data that holds an alpha value for each pixel.
 */
public abstract class AlphaMap extends LayerBase {

    // ------------------------------------------------------------------------
    // Abstract methods
    public abstract int getAlpha(int x, int y);

    /**
     * Alpha values run from 0 to 255, and 255 is opaque.
     */
    public abstract void setAlpha(int x, int y, int alpha);
}
