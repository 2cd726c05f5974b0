package com.pelreRix.selroTra.pelreRix;

import selroTra.selroTra.ByteSource;
import com.pelreRix.selroTra.BitUtil;
import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.bosStackE.pelreRix.BaseKind;

public class FlaggedFrame extends Viewport {

    /**
     * This bit in stateFlags marks a frame whose pixels carry alpha.
     */
    public static final int FLAG_HAS_ALPHA = 128;

    @Override
    protected boolean initRectangle(int kind, int mode, int flags, boolean alpha,
                                    boolean dithering, boolean force) {
        if (super.initRectangle(kind, mode, flags, alpha, dithering, force)) {
            // A newly set up rectangle starts without alpha, but only when the parent succeeds.
            stateFlags = BitUtil.clearFlag(stateFlags, FLAG_HAS_ALPHA);
            return true;
        }
        return false;
    }

    @Override
    protected boolean setRectangleWithFlag(int resourceId, int width, int height, boolean flag) {
        if (super.setRectangleWithFlag(resourceId, width, height, flag)) {
            // The alpha flag follows the given argument.
            stateFlags = BitUtil.withFlag(stateFlags, FLAG_HAS_ALPHA, flag);
            return true;
        }
        return false;
    }

    @Override
    protected boolean setRectangleFromSource(int mode, ByteSource source) {
        if (!super.setRectangleFromSource(mode, source)) {
            return false;
        }
        // A positive field 5 sets the flag; 0 leaves it as it was.
        if (new BaseKind(source.getAddress()).getByte(5) > 0) {
            stateFlags = BitUtil.setFlag(stateFlags, FLAG_HAS_ALPHA);
        }
        return true;
    }

    public boolean hasAlpha() {
        return BitUtil.hasFlag(stateFlags, FLAG_HAS_ALPHA);
    }
}
