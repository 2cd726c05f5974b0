/*
 * Keeps a has-alpha bit (128) in the inherited stateFlags, which the layers read through hasAlpha
 * to choose their copy paths. Each rectangle setup changes the bit only after the parent setup
 * succeeds. A plain rectangle clears it, an offscreen rectangle sets it to withAlpha, and a
 * rectangle read from a source sets it only for a positive header byte 5.
 */
package com.pelreRix.selroTra.pelreRix;

import selroTra.selroTra.ByteSource;
import com.pelreRix.selroTra.BitUtil;
import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.bosStackE.pelreRix.BaseKind;

public class FlaggedFrame extends Viewport {

    public static final int FLAG_HAS_ALPHA = 128;

    @Override
    protected boolean initRectangle(int id, int width, int height, boolean bit0,
                                    boolean bit1, boolean bit2) {
        if (super.initRectangle(id, width, height, bit0, bit1, bit2)) {
            // The bit is cleared even if an earlier setup had set it.
            stateFlags = BitUtil.clearFlag(stateFlags, FLAG_HAS_ALPHA);
            return true;
        }
        return false;
    }

    @Override
    protected boolean setOffscreenRectangle(int id, int width, int height, boolean withAlpha) {
        if (super.setOffscreenRectangle(id, width, height, withAlpha)) {
            stateFlags = BitUtil.withFlag(stateFlags, FLAG_HAS_ALPHA, withAlpha);
            return true;
        }
        return false;
    }

    @Override
    protected boolean setRectangleFromSource(int id, ByteSource source) {
        if (!super.setRectangleFromSource(id, source)) {
            // On failure the flags are left unchanged.
            return false;
        }
        // A positive field 5 sets the flag; any other value leaves it as it was.
        if (new BaseKind(source.getAddress()).getByte(5) > 0) {
            stateFlags = BitUtil.setFlag(stateFlags, FLAG_HAS_ALPHA);
        }
        return true;
    }

    public boolean hasAlpha() {
        return BitUtil.hasFlag(stateFlags, FLAG_HAS_ALPHA);
    }
}
