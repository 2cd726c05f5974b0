package com.pelreRix.selroTra.pelreRix;

import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.bosStackF.DisplayBackend;

public abstract class MappedLayer extends ClippedLayer {

    protected LayerBase boundMap;

    // The destination that copyType was last asked about; the per-pixel copies write into it.
    protected Viewport boundTarget;

    public MappedLayer(int index, DisplayBackend nativeDisplay) {
        super(index, nativeDisplay);
    }

    @Override
    protected boolean canUseNativeFill(Viewport tile) {
        FlaggedFrame aTile = (FlaggedFrame) tile;
        // Only frames without alpha can be mapped.
        return !aTile.hasAlpha();
    }

    @Override
    protected int selectMode(Viewport tile, boolean alpha) {
        // Subclasses read boundMap after this call, so it must run before their per-pixel work.
        return bindMap(tile, super.selectMode(tile, alpha), SOURCE_COPY);
    }

    @Override
    protected int copyType(Viewport srcTile, Viewport dstTile) {
        boundTarget = dstTile;
        int type = super.copyType(srcTile, dstTile);
        // A source with alpha binds its map, whether or not the destination has alpha too.
        return bindMap(srcTile, type, type == MASKED_SOURCE_COPY ? type : MASKED_COPY);
    }

    // Uses the tile's cached layer data only when the result is the expected mode.
    private int bindMap(Viewport tile, int result, int expected) {
        // A matching result requires the tile to be a CachedRaster; any other result clears the
        // binding.
        boundMap = result == expected ? ((CachedRaster) tile).cache : null;
        return result;
    }
}
