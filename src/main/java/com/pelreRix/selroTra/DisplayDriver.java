package com.pelreRix.selroTra;

import selroTra.selroTra.ByteSource;
import com.pelreRix.selroTra.bosStackG.PolygonFiller;

/**
 * Draws into a table of offscreens indexed by layer number, slot 0 being the display. It also
 * keeps a packed list of flying images, which are taken off a layer before a draw and put back
 * after it. Viewport clip edges offsetX..endX and offsetY..endY are inclusive, startX and startY
 * give the size, and originX is the native offscreen id.
 */
public class DisplayDriver extends BaseDrawer {

    public static final int SCREEN_COUNT = 1;

    /**
     * Results of selectMode.
     */
    public static final int DRAW_MODE_PIXEL = 0;

    public static final int DRAW_MODE_NATIVE = 1;

    public static final int DRAW_MODE_NONE = 2;

    public static final int BLEND_OPAQUE = 1;

    /**
     * Bits of flags2.
     */
    public static final int FLAG_INITIALIZED = 1;

    public static final int FLAG_FLUSH_PENDING = 2;

    public static final int FLAG_LOCKED = 4;

    public static final int FLAG_LAYERS = 8;

    public com.pelreRix.selroTra.bosStackF.DisplayBackend nativeDisplay;

    public int color;

    /**
     * Null entries are free slots.
     */
    public Viewport[] offscreens;

    private int scratchLeft;

    public byte flags2;

    /**
     * Used entries are contiguous from index 0.
     */
    private PenState[] flyingImages;

    /**
     * Depth of nested setLocked calls.
     */
    public int nestingDepth;

    public com.pelreRix.selroTra.bosStackC.ShapeRenderer layerTable;

    public DisplayDriver(int index, com.pelreRix.selroTra.bosStackF.DisplayBackend nativeDisplay) {
        super();
        this.color = index;
        this.nativeDisplay = nativeDisplay;
        this.layerTable = new com.pelreRix.selroTra.bosStackC.ShapeRenderer(this);
    }

    public com.pelreRix.selroTra.bosStackF.DisplayBackend getNativeDisplay() {
        return this.nativeDisplay;
    }

    @Override
    public boolean isDisplayReady(int x) {
        // When already initialized, returns false and leaves the existing tables in place.
        if (BitUtil.hasFlag(this.flags2, FLAG_INITIALIZED)) {
            return false;
        } else {
            super.isDisplayReady(x);
        }
        if (!this.nativeDisplay.initialize()) {
            return false;
        }
        int id = nativeDisplay.getOffscreenId();
        int lcdWidth = nativeDisplay.getLcdWidth(false);
        int lcdHeight = nativeDisplay.getLcdHeight(false);
        com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().setCapacity(nativeDisplay.getMaxFontFiles());
        {
            int maxOffscreens = nativeDisplay.getMaxOffscreens();
            int maxFlyingImages = nativeDisplay.getMaxFlyingImages();
            // Slot 0 is the display itself, so a limit of n gives n + 1 slots. A limit of -1
            // starts with one slot and grows on demand. No flying-image limit starts with an empty
            // table that grows by one entry at a time.
            int offscreen = (maxOffscreens == -1) ? 1 : 1 + maxOffscreens;
            int flying = (maxFlyingImages == -1) ? 0 : maxFlyingImages;
            this.offscreens = new Viewport[offscreen];
            this.flyingImages = new PenState[flying];
            Viewport j = createOffscreen();
            this.offscreens[0] = j;
            j.setRectangle(id, lcdWidth, lcdHeight);
        }
        // Locked and layers mode always start cleared after initialization.
        this.flags2 = BitUtil.setFlag(this.flags2, FLAG_INITIALIZED);
        this.flags2 = BitUtil.clearFlag(this.flags2, FLAG_LOCKED);
        this.flags2 = BitUtil.clearFlag(this.flags2, FLAG_LAYERS);
        return true;
    }

    @Override
    public com.fenreren.selroTra.Sized getLayerInfo(int x) {
        return this.offscreens[x];
    }

    public void resizeScreen() {
        int width = this.nativeDisplay.getLcdWidth(false);
        int height = this.nativeDisplay.getLcdHeight(false);
        Viewport[] offscreens = this.offscreens;
        // Every offscreen, not only slot 0, gets the new display size before the native side is
        // resized.
        for (int i = offscreens.length; --i >= 0;) {
            if (offscreens[i] != null) {
                offscreens[i].updateRectangle(width, height);
            }
        }
        this.nativeDisplay.resize();
    }

    @Override
    public void open() {
        super.open();
        Viewport[] offscreens = this.offscreens;
        if (offscreens != null) {
            for (int i = offscreens.length; --i >= 0;) {
                Viewport j = offscreens[i];
                if (j != null) {
                    j.prepare();
                }
            }
        }
        PenState[] flyingImages = this.flyingImages;
        if (flyingImages != null) {
            for (int count = flyingImages.length; --count >= 0;) {
                PenState ps = flyingImages[count];
                if (ps != null) {
                    ps.reset();
                }
            }
        }
    }

    @Override
    public int getLayerCount() {
        return 1;
    }

    @Override
    public int getMaskOf(int x) {
        return 0;
    }

    @Override
    public int getBitsOf(int x) {
        int numberOfColors = nativeDisplay.getNumberOfColors();
        // Caps the count at 2^24 colours.
        int maxColors = 16777216;
        return numberOfColors < maxColors ? numberOfColors : maxColors;
    }

    @Override
    public boolean isAlpha(int x) {
        return nativeDisplay.isDoubleBuffered();
    }

    @Override
    public boolean isTransparent(int x) {
        return nativeDisplay.hasBacklight();
    }

    @Override
    public void selectLayer(int x) {
        // Layers with bit 2 go through endLock, so the flying images are part of the flushed rows;
        // other layers are flushed directly.
        if (BitUtil.hasFlag(offscreens[x].stateFlags, 2)) {
            this.endLock(x, true);
        } else {
            this.flushLayer(x);
        }
    }

    @Override
    public int createLayer(int layer, boolean copyContent) {
        return duplicateOffscreen(layer, copyContent);
    }

    @Override
    public int createLayerWithSize(int layer, int width, int height, boolean ok) {
        return openOffscreenWithSize(width, height, ok);
    }

    /**
     * Releases the layer through closeOffscreen and returns its result.
     */
    @Override
    public int getLayerWidth(int id) {
        return closeOffscreen(id);
    }

    @Override
    public void close() {
        this.nativeDisplay.close();
    }

    @Override
    public void setOrigin(int layer, int contrast) {
        this.nativeDisplay.setContrast(contrast);
    }

    @Override
    public int getLayerPriority(int x) {
        return this.nativeDisplay.getContrast();
    }

    public byte getFontAlphaAdjustment(int x) {
        return this.nativeDisplay.getFontAlphaAdjustment(x);
    }

    @Override
    public void setSize(int x, int size) {
        this.nativeDisplay.setBacklight(size);
    }

    @Override
    public int getLayerCapacity(int x) {
        return this.nativeDisplay.getBacklight();
    }

    @Override
    public void setFrozen(int x, boolean on) {
        this.nativeDisplay.backlightOn(on);
    }

    @Override
    public int getLayerOffset(int x) {
        return this.nativeDisplay.getNbBitsPerPixel();
    }

    @Override
    public boolean hasLayer(int x) {
        return nativeDisplay.isColor();
    }

    @Override
    public int getLayerHeight(int x) {
        // Layer 0 is the display and reports the native LCD size; other layers report their
        // offscreen size.
        if (x == 0) {
            return this.nativeDisplay.getLcdHeight(true);
        }
        return this.getOffscreenHeight(x);
    }

    @Override
    public int getLayerOrder(int id) {
        if (id == 0) {
            return this.nativeDisplay.getLcdWidth(true);
        }
        return this.getOffscreenWidth(id);
    }

    /**
     * size selects a colour filter for the layer's offscreen. A size of 0 clears the filter and
     * stores flags as the colour. A size of -1 reuses the filter already stored natively, or
     * stores flags unchanged when that filter is empty. Any other value is stored with order as
     * its operand colour and then applied.
     */
    @Override
    public void fillRegion(int x, int flags, int order, int size) {
        com.pelreRix.selroTra.bosStackF.DisplayBackend nd = this.nativeDisplay;
        int id = offscreens[x].originX;
        if (size == 0) {
            nd.setFilter(id, order, size);
            this.setColor(x, flags);
            return;
        }
        if (size == -1) {
            size = nd.getFilter(id, false);
            if (size == 0) {
                this.setColor(x, flags);
                return;
            }
            order = nd.getFilter(id, true);
        } else {
            nd.setFilter(id, order, size);
        }
        // The top byte of flags is kept apart and put back unchanged; only the low 24 colour bits
        // are filtered.
        int c0 = flags & ~0xffffff;
        int c1 = flags & 0xffffff;
        // bit 0x10 negates the colour before the operation, bit 0x20 after it
        int negate = size & 0x30;
        // Flipping all 32 bits also flips the high byte, which is masked off before setColor.
        if ((negate & 0x10) == 16) {
            c1 ^= 0xffffffff;
        }
        // Low 4 bits: 1 adds and 2 subtracts per channel with saturation, 3 ORs, 4 ANDs and 5 XORs
        // with order. Any other value leaves the colour as is.
        int operation = size & 0xf;
        switch (operation) {
            case 1:
            case 2:
                {
                    // Channels stay in place without shifting, so each clamp bound is that
                    // channel's full mask. Example: red 0xC00000 + 0x800000 = 0x1400000, clamped
                    // to 0xFF0000; green 0x3000 - 0x5000 gives 0.
                    int r0 = c1 & 0xff0000;
                    int g0 = c1 & 0xff00;
                    int b0 = c1 & 0xff;
                    int r1 = order & 0xff0000;
                    int g1 = order & 0xff00;
                    int b1 = order & 0xff;
                    int r;
                    int g;
                    int b;
                    if (operation == 2) {
                        r = r0 >= r1 ? r0 - r1 : 0;
                        g = g0 >= g1 ? g0 - g1 : 0;
                        b = b0 >= b1 ? b0 - b1 : 0;
                    } else {
                        int rSum = r0 + r1;
                        r = rSum < 0xff0000 ? rSum : 0xff0000;
                        int gSum = g0 + g1;
                        g = gSum < 0xff00 ? gSum : 0xff00;
                        int bSum = b0 + b1;
                        b = bSum < 0xff ? bSum : 0xff;
                    }
                    c1 = r | g | b;
                    break;
                }
            case 3:
                c1 |= order;
                break;
            case 4:
                c1 &= order;
                break;
            case 5:
                c1 ^= order;
                break;
            default:
                break;
        }
        if ((negate & 0x20) == 32) {
            c1 ^= 0xffffffff;
        }
        this.setColor(x, c1 & 0xffffff | c0);
    }

    @Override
    public void setPixelFlag(int x, int y, boolean a) {
        this.setPixelOffset(x, y, a);
    }

    @Override
    public void setPixelChar(int x, int y, char c) {
        this.setCursor(x, y, c);
    }

    @Override
    public void drawRect(int layer, int x, int y, int width, int height) {
        this.setClipRectangle(layer, x, y, width, height);
    }

    @Override
    public void setDirty(int x, boolean yes) {
        offscreens[x].stateFlags = BitUtil.withFlag(offscreens[x].stateFlags, 16, yes);
    }

    @Override
    public int computeIndex(int layer, int x, int y) {
        Viewport j = offscreens[layer];
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        if (hidden) {
            this.lockLayer(layer);
        }
        // No clip test is made here (clip false).
        int pixel = this.readPixelChecked(j, j.originX, x, y, false);
        if (hidden) {
            this.releaseLock(layer, false);
        }
        return pixel;
    }

    @Override
    public void drawImage(int layer, ByteSource bytes, int offset, int scanLength, int x, int y, int width, int height) {
        // offset and scanLength count 32-bit pixels. The subtraction binds before the shift, so
        // each row skips (scanLength - width) * 4 bytes. Example: scanLength 100 and width 40 skip
        // 240 bytes.
        int bufferPtr = bytes.getAddress() + (offset << 2);
        int delta = scanLength - width << 2;
        int startX = x;
        int endX = width + x;
        int endY = height + y;
        Viewport j = offscreens[layer];
        int offscreen = j.originX;
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        if (hidden) {
            this.lockLayer(layer);
        }
        for (; y < endY; y++) {
            for (; x < endX; x++) {
                bytes.writeInt(bufferPtr, this.computeLayerInfo(j, offscreen, x, y, true));
                bufferPtr += 4;
            }
            x = startX;
            bufferPtr += delta;
        }
        if (hidden) {
            this.releaseLock(layer, false);
        }
    }

    @Override
    public void clipRegion(int layer, int x, int y, boolean inverted) {
        // Every draw below follows one pattern. Bits 4 and 2 of the layer state are read first,
        // and a pending native flush is waited for before any pixel is touched. If bit 2 is set,
        // the flying images are taken off the layer before drawing and put back after, and the
        // layer is also flushed when bit 4 is set.
        Viewport j = this.offscreens[layer];
        boolean flush = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(layer);
        }
        // Layers reporting isHidden draw through this driver's own ShapeRenderer; others go
        // through the shared default command table.
        if (j.isHidden()) {
            layerTable.drawPoint(layer, x, y, inverted);
        } else {
            this.drawPixelClipped(layer, x, y, j.color, inverted);
        }
        if (hidden) {
            this.releaseLock(layer, flush);
        }
    }

    @Override
    public void drawLine(int layer, int x1, int y1, int x2, int y2, int mode, boolean inverted) {
        Viewport j = offscreens[layer];
        boolean flush = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(layer);
        }
        if (j.isHidden()) {
            layerTable.drawLine(layer, x1, y1, x2, y2, mode, inverted);
        } else {
            getLayerTable().drawLine(layer, x1, y1, x2, y2, mode, inverted);
        }
        if (hidden) {
            this.releaseLock(layer, flush);
        }
    }

    @Override
    public void drawEllipse(int layer, int x1, int x2, int y, int mode, boolean inverted) {
        Viewport j = offscreens[layer];
        boolean flush = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(layer);
        }
        if (j.isHidden()) {
            layerTable.drawHorizontalLine(layer, x1, x2, y, mode, inverted);
        } else {
            this.drawHorizontalLine(layer, x1, x2, y, mode, inverted, true);
        }
        if (hidden) {
            this.releaseLock(layer, flush);
        }
    }

    @Override
    public void drawArc(int layer, int x, int y1, int y2, int mode, boolean inverted) {
        Viewport j = offscreens[layer];
        boolean flush = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(layer);
        }
        if (j.isHidden()) {
            layerTable.drawVerticalLine(layer, x, y1, y2, mode, inverted);
        } else {
            this.drawVerticalLine(layer, x, y1, y2, mode, inverted, true);
        }
        if (hidden) {
            this.releaseLock(layer, flush);
        }
    }

    @Override
    public void drawPolygon(int layer, int left, int top, int width, int height, int mode, boolean bool) {
        Viewport j = offscreens[layer];
        boolean flush = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(layer);
        }
        if ((mode & 1) == 1) {
            this.drawRectangleFilled(layer, left, top, width, height, bool);
        } else if (j.isHidden()) {
            layerTable.drawRectangle(layer, left, top, width, height, mode, bool);
        } else {
            int right = left + width;
            int bottom = top + height;
            // The native outline is used only for solid lines and, when clipping is on, for a
            // rectangle lying fully inside the clip, since no clip is passed to the native call.
            if (canUseNativeFill(j) && (mode & 2) != 2
                    && (!bool || left >= j.offsetX && top >= j.offsetY && right <= j.endX && bottom <= j.endY)) {
                this.updateDirtyRows(j, top, bottom);
                nativeDisplay.drawRectNative(j.originX, left, top, right, bottom, j.color);
            } else if (isRowRangeVisible(j, top, bottom)) {
                this.drawRectangleOutline(layer, left, top, width, height, mode, bool);
            }
        }
        if (hidden) {
            this.releaseLock(layer, flush);
        }
    }

    @Override
    public void drawTiles(int layer, int x, int y, int width, int height, int startAngle, int arcAngle, int mode,
            boolean inverted) {
        Viewport j = offscreens[layer];
        boolean flush = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(layer);
        }
        // The outline is drawn pixel by pixel, so the box's rows are marked dirty here.
        this.updateDirtyRows(j, y, y + height);
        // Odd sizes lose a pixel: width 7 gives radiusX 3.
        int radiusX = width >> 1;
        int radiusY = height >> 1;
        int upper;
        int lower;
        if (arcAngle > 0) {
            upper = startAngle + arcAngle;
            lower = startAngle;
        } else {
            upper = startAngle;
            lower = startAngle + arcAngle;
        }
        // Java's % keeps the sign of the dividend, so negative angles are moved into 0..359.
        // Example: startAngle -30 and arcAngle 60 give upper 30 and lower -30, so angle1 is 30 and
        // angle2 is 330.
        int angle1 = upper % 360;
        int angle2 = lower % 360;
        if (angle1 < 0) {
            angle1 += 360;
        }
        if (angle2 < 0) {
            angle2 += 360;
        }
        if ((mode & 1) == 1) {
            drawArcSegments(layer, x + radiusX, y + radiusY, radiusX, radiusY, angle1, angle2, mode, inverted);
        } else if (j.isHidden()) {
            layerTable.drawArc(layer, x + radiusX, y + radiusY, radiusX, radiusY, angle1, angle2, mode, inverted);
        } else {
            getLayerTable().drawArc(layer, x + radiusX, y + radiusY, radiusX, radiusY, angle1, angle2, mode, inverted);
        }
        if (hidden) {
            this.releaseLock(layer, flush);
        }
    }

    @Override
    public void drawOutline(int layer, int x, int y, int diameter, int mode, boolean inverted) {
        Viewport j = offscreens[layer];
        boolean flush = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(layer);
        }
        this.updateDirtyRows(j, y, y + diameter);
        // An odd diameter loses a pixel: diameter 7 gives radius 3, with the centre at x + 3.
        int radius = diameter >> 1;
        if ((mode & 1) == 1) {
            this.fillRowsOf(layer, x + radius, y + radius, radius, inverted);
        } else if (j.isHidden()) {
            layerTable.drawCircle(layer, x + radius, y + radius, radius, mode, inverted);
        } else {
            getLayerTable().drawCircle(layer, x + radius, y + radius, radius, mode, inverted);
        }
        if (hidden) {
            this.releaseLock(layer, flush);
        }
    }

    @Override
    public void drawFrame(int layer, int x, int y, int width, int height, int mode, boolean bool) {
        Viewport j = offscreens[layer];
        boolean flush = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (!isRowRangeVisible(j, y, y + height)) {
            return;
        }
        if (hidden) {
            this.lockLayer(layer);
        }
        int radiusX = width >> 1;
        int radiusY = height >> 1;
        int centerX = x + radiusX;
        int centerY = y + radiusY;
        if ((mode & 1) == 1) {
            // Filling draws the four quadrants selected by the radius signs.
            this.drawEllipseOp(layer, centerX, centerY, radiusX, radiusY, mode, bool);
            this.drawEllipseOp(layer, centerX, centerY, radiusX, -radiusY, mode, bool);
            this.drawEllipseOp(layer, centerX, centerY, -radiusX, radiusY, mode, bool);
            this.drawEllipseOp(layer, centerX, centerY, -radiusX, -radiusY, mode, bool);
        } else if (j.isHidden()) {
            layerTable.drawEllipse(layer, centerX, centerY, radiusX, radiusY, mode, bool);
        } else {
            getLayerTable().drawEllipse(layer, centerX, centerY, radiusX, radiusY, mode, bool);
        }
        if (hidden) {
            this.releaseLock(layer, flush);
        }
    }

    @Override
    public void drawMesh(int layer, int x, int y, int width, int height, int arcWidth, int arcHeight, int mode,
            boolean bool) {
        Viewport j = this.offscreens[layer];
        boolean flush = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(layer);
        }
        if ((mode & 1) == 0 && j.isHidden()) {
            layerTable.drawRoundRect(layer, x, y, width, height, arcWidth, arcHeight, mode, bool);
        } else {
            this.drawRoundRectangle(layer, x, y, width, height, arcWidth, arcHeight, mode, bool);
        }
        if (hidden) {
            this.releaseLock(layer, flush);
        }
    }

    @Override
    public void fillIntArray(int srcLayer, int destLayer, int[] buffer, boolean inverted) {
        this.writeBuffer(srcLayer, destLayer, selroTra.selroTra.selroTra.ByteAccess.wrap(buffer), inverted);
    }

    @Override
    public void writeBuffer(int srcLayer, int destLayer, ByteSource bs, boolean inverted) {
        Viewport dst = offscreens[destLayer];
        boolean released = BitUtil.hasFlag(dst.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(dst.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(destLayer);
        }

        // Eight ints hold points 0 to 3 as x, y pairs. In the axis-aligned case, 0 to 1 is the top
        // edge and 3 to 2 the bottom edge.
        int x0 = bs.readInt(bs.getAddress() + 0);
        int y0 = bs.readInt(bs.getAddress() + 4);
        int x1 = bs.readInt(bs.getAddress() + 8);
        int y1 = bs.readInt(bs.getAddress() + 12);
        int x2 = bs.readInt(bs.getAddress() + 16);
        int y2 = bs.readInt(bs.getAddress() + 20);
        int x3 = bs.readInt(bs.getAddress() + 24);
        int y3 = bs.readInt(bs.getAddress() + 28);
        boolean leftVertical = x0 == x3;
        boolean rightVertical = x1 == x2;
        boolean topHorizontal = y0 == y1;
        boolean bottomHorizontal = y2 == y3;

        // Axis-aligned rectangle: copy directly when it has the source size
        if (leftVertical && rightVertical && x0 < x1 && topHorizontal && bottomHorizontal && y0 < y2) {
            int width = x1 - x0 + 1;
            int height = y3 - y0 + 1;
            // The corners are both included, as in the scaled copy. Only an exact match with the
            // source size copies directly; anything else is scaled.
            if (width == this.getOffscreenWidth(srcLayer) && height == this.getOffscreenHeight(srcLayer)) {
                drawRegion(srcLayer, 0, 0, width, height, 0, destLayer, x0, y0, false, inverted);
            } else {
                drawBufferInternal(srcLayer, destLayer, bs, inverted);
            }
        } else if (leftVertical && rightVertical) {
            drawSpanInterp(srcLayer, destLayer, bs, true, false, inverted);
        } else if (topHorizontal && bottomHorizontal) {
            drawSpanInterp(srcLayer, destLayer, bs, false, false, inverted);
        } else if (x0 == x1 && x2 == x3) {
            drawSpanInterp(srcLayer, destLayer, bs, true, true, inverted);
        } else if (y0 == y3 && y1 == y2) {
            drawSpanInterp(srcLayer, destLayer, bs, false, true, inverted);
        } else {
            drawWarpedImage(srcLayer, destLayer, bs, inverted);
        }
        // Marks the rows spanned by the four y values as dirty; int index 7 is the last y.
        this.isRegionVisible(dst, bs, 7);
        if (hidden) {
            this.releaseLock(destLayer, released);
        }
    }

    @Override
    public void drawBuffer(int layer, ByteSource buffer, int offset, int scanLength, int x, int y, int width,
            int height, boolean invertY) {
        Viewport j = offscreens[layer];
        boolean flush = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(layer);
        }
        // Same buffer layout as drawImage, read instead of written.
        int bufferPtr = buffer.getAddress() + (offset << 2);
        int delta = scanLength - width << 2;
        int startX = x;
        int offscreen = j.originX;
        int endX = width + x;
        int endY = height + y;

        // Rows are marked dirty before drawing, even those clipping later drops.
        this.updateDirtyRows(j, y, endY);

        for (; y < endY; y++) {
            for (; x < endX; x++) {
                this.drawPixel(j, offscreen, x, y, buffer.readInt(bufferPtr), invertY);
                bufferPtr += 4;
            }
            x = startX;
            bufferPtr += delta;
        }

        if (hidden) {
            this.releaseLock(layer, flush);
        }
    }

    @Override
    public void setLocked(int layer, boolean locked) {
        // Counts nested calls. Only the first lock hides the flying images and sets FLAG_LOCKED.
        // Only the matching last unlock draws them back and clears the flag. This path passes
        // keepClip false, so the clip is left at the full layer.
        boolean wantsFlush;
        if (locked) {
            wantsFlush = ++nestingDepth == 1;
        } else {
            wantsFlush = --nestingDepth == 0;
        }

        if (wantsFlush) {
            waitForFlush();
            setFlushFlag(layer, locked, false);
            flags2 = BitUtil.withFlag(flags2, FLAG_LOCKED, locked);
        }
    }

    @Override
    public void copyTile(int srcLayer, int sx, int sy, int width, int height, int destLayer, int x, int y,
            boolean useXRay) {
        Viewport j = this.offscreens[destLayer];
        boolean flush = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(destLayer);
        }
        this.copyAreaTile(srcLayer, sx, sy, width, height, destLayer, x, y, useXRay);
        if (hidden) {
            this.releaseLock(destLayer, flush);
        }
    }

    @Override
    public int getScreenCount() {
        // Maximum polygon edges, never fewer than 4.
        return Math.max(nativeDisplay.getMaxFillPolygonEdges(), 4);
    }

    @Override
    public boolean readPixels(int layer, int[] points, int count, int mode, boolean inverted) {
        return readBytes(layer, selroTra.selroTra.selroTra.ByteAccess.wrap(points), count, mode, inverted);
    }

    @Override
    public boolean readBytes(int layer, ByteSource buffer, int count, int mode, boolean inverted) {
        Viewport j = offscreens[layer];
        boolean flush = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        boolean ok = true;
        waitForFlush();
        if (hidden) {
            this.lockLayer(layer);
        }
        // count is the number of ints, two per point. Filling first checks the rows against the
        // clip, marking them dirty, and skips when none is visible. ok is false only when
        // fillPolygon refuses the point count.
        if ((mode & 1) == 1) {
            if (isRegionVisible(j, buffer, count - 1)) {
                ok = this.fillPolygon(layer, buffer, count, inverted);
            }
        } else {
            this.drawPolygonOutline(layer, buffer, count, mode, inverted);
        }
        if (hidden) {
            this.releaseLock(layer, flush);
        }
        return ok;
    }

    @Override
    public void renderSprite(int srcLayer, int sx, int sy, int width, int height, int transform, int destLayer,
            int x, int y, boolean alpha, boolean inverted) {
        Viewport j = offscreens[destLayer];
        boolean released = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(destLayer);
        }

        drawRegion(srcLayer, sx, sy, width, height, transform, destLayer, x, y, alpha, inverted);

        if (hidden) {
            this.releaseLock(destLayer, released);
        }
    }

    @Override
    public int drawText(int layer, int x, int y, int frameNumber, char[] buffer, boolean inverted) {
        return drawTextBytes(layer, x, y, frameNumber, selroTra.selroTra.selroTra.ByteAccess.wrap(buffer), buffer.length,
                measureText(x, buffer), inverted);
    }

    @Override
    public int drawTextBytes(int layer, int x, int y, int i6, ByteSource buffer, int i8, int length,
            boolean invertY) {
        Viewport j = offscreens[layer];
        boolean released = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(layer);
        }
        int result = com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().drawChars(this, layer, x, y, i6, buffer,
                i8, length);
        if (hidden) {
            this.releaseLock(layer, released);
        }
        return result;
    }

    @Override
    public int drawTextScaled(int layer, int x, int y, int i4, ByteSource buffer, int i5, int length,
            float factorAlong, float factorAcross, boolean invertY) {
        Viewport j = offscreens[layer];
        boolean released = BitUtil.hasFlag(j.stateFlags, 4);
        boolean hidden = BitUtil.hasFlag(j.stateFlags, 2);
        waitForFlush();
        if (hidden) {
            this.lockLayer(layer);
        }
        int result = com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().drawScaledChars(this, layer, x, y, i4, buffer,
                i5, length, factorAlong, factorAcross);
        if (hidden) {
            this.releaseLock(layer, released);
        }
        return result;
    }

    @Override
    public int getStride(int layer, int a) {
        return this.nativeDisplay.getDisplayColor(a);
    }

    @Override
    public boolean isLayerShown(int layer) {
        // A layer without an entry gives index -1, and the array access throws
        // ArrayIndexOutOfBoundsException.
        int index = findFlyingImage(layer);
        return flyingImages[index].visible;
    }

    @Override
    public int writeBytes(int layer, byte[] buffer, int offset, int length, int x) {
        return writeStream(layer,
                new ByteSource(selroTra.selroTra.selroTra.ByteAccess.wrap(buffer).getAddress() + offset,
                        selroTra.selroTra.selroTra.ByteAccess.wrap(buffer).getAddress() + offset + length,
                        selroTra.selroTra.Memory.getInstance()),
                length, x);
    }

    @Override
    public int writeStream(int layer, ByteSource source, int availableLength, int nativeReference) {
        return com.pelreRix.selroTra.bosStackE.ImageDecoderRegistry.decodeImage(this, source, availableLength,
                nativeReference);
    }

    @Override
    public int writeStreamFlag(int layer, ByteSource source, int length, boolean inverted) {
        int i = this.loadImage(source, length);
        // A non-negative result is a slot index; bit 8 marks it so that closeOffscreen returns its
        // content address.
        if (inverted && i >= 0) {
            offscreens[i].stateFlags = BitUtil.setFlag(offscreens[i].stateFlags, 8);
        }
        return i;
    }

    @Override
    public int getCharWidth(int layer, int y, int positionY) {
        // Stores a new flying image in the first free slot and returns its index. Its size is
        // taken from offscreen y.
        PenState[] penStates = this.flyingImages;
        int length = penStates.length;
        int position = -1;
        while (++position < length) {
            if (penStates[position] == null) {
                PenState pen = new PenState();
                pen.setBounds(layer, y, positionY, getOffscreenWidth(y), getOffscreenHeight(y));
                penStates[position] = pen;
                return position;
            }
        }
        // With no free slot, the table grows by one entry unless the limit (not -1) is reached,
        // which returns -5.
        int maxFlyingImages = nativeDisplay.getMaxFlyingImages();
        if (maxFlyingImages != -1 && length >= maxFlyingImages) {
            return -5;
        }
        PenState[] grown;
        System.arraycopy(penStates, 0, grown = new PenState[length + 1], 0, length);
        this.flyingImages = grown;
        PenState pen = new PenState();
        pen.setBounds(layer, y, positionY, getOffscreenWidth(y), getOffscreenHeight(y));
        grown[length] = pen;
        return length;
    }

    @Override
    public int findNearest(int layer, int x, int y, boolean clip) {
        Viewport j = offscreens[layer];
        return this.computeLayerInfo(j, j.originX, x, y, clip);
    }

    @Override
    public void setRegion(int layer, int x, int y) {
        PenState p = flyingImages[findFlyingImage(layer)];
        // Coordinates are truncated to short.
        p.originX = (short) x;
        p.originY = (short) y;
    }

    @Override
    public void setVisible(int layer, boolean visible) {
        flyingImages[findFlyingImage(layer)].visible = visible;
    }

    @Override
    public void enableLayer(int layer) {
        // Removes the entry for layer and shifts later entries down, so used slots stay contiguous
        // from 0 as setFlushFlag expects.
        int index = findFlyingImage(layer);
        PenState p = this.flyingImages[index];
        int length = this.flyingImages.length;
        if (index != length - 1) {
            System.arraycopy(this.flyingImages, index + 1, this.flyingImages, index, length - index - 1);
        }
        p.reset();
        this.flyingImages[length - 1] = null;
    }

    @Override
    public boolean configureLayer(int layer, int x, int y, int width, int height, int otherLayer, int otherX,
            int otherY, int regionX, int regionY, int regionWidth, int regionHeight, int transparentColor) {
        // Collision test between the rectangle (x, y, width, height) on layer and the region
        // (regionX, regionY, regionWidth, regionHeight) of otherLayer placed at (otherX, otherY).
        // All edges are inclusive.
        int aRight = x + width - 1;
        int aBottom = y + height - 1;
        int bLeft = otherX + regionX;
        int bTop = otherY + regionY;
        int bRight = bLeft + regionWidth - 1;
        int bBottom = bTop + regionHeight - 1;
        // Disjoint boxes never collide.
        if (x > bRight) {
            return false;
        }
        if (y > bBottom) {
            return false;
        }
        if (aRight < bLeft) {
            return false;
        }
        if (aBottom < bTop) {
            return false;
        }
        // The top byte of transparentColor selects the test. 0 accepts box overlap alone. 1 tests
        // pixels with matchesPixel, but only if isBlendAllowed, and reports a hit without testing
        // when that is false, as it is by default. Any other value reports a hit where both pixels
        // differ from the low 24 bits.
        int mode = transparentColor >>> 24;
        if (mode == 0) {
            return true;
        }
        int fromX = BitUtil.max(x, bLeft);
        int fromY = BitUtil.max(y, bTop);
        int toX = BitUtil.min(aRight, bRight);
        int toY = BitUtil.min(aBottom, bBottom);
        // Source coordinates are relative to otherX and otherY, so they already include the
        // regionX and regionY offset. Example: otherX 10 and an overlap starting at x 16 read
        // source column 6.
        int startX = fromX - otherX;
        int startY = fromY - otherY;
        boolean alt = mode == 1;
        int transparent = transparentColor & 0xffffff;
        Viewport[] offscreens = this.offscreens;
        Viewport targetLayer = offscreens[layer];
        Viewport sourceLayer = offscreens[otherLayer];
        int targetOffscreen = targetLayer.originX;
        int sourceOffscreen = sourceLayer.originX;

        if (alt && !isBlendAllowed(targetLayer, sourceLayer)) {
            return true;
        }

        int sourceY = startY;
        for (int py = fromY; py <= toY; py++) {
            int sourceX = startX;
            for (int px = fromX; px <= toX; px++) {
                int targetPixel = computeLayerInfo(targetLayer, targetOffscreen, px, py, alt);
                int sourcePixel = computeLayerInfo(sourceLayer, sourceOffscreen, sourceX, sourceY, alt);
                if (alt) {
                    if (matchesPixel(targetPixel, sourcePixel, targetLayer, sourceLayer)) {
                        return true;
                    }
                } else if (targetPixel != transparent && sourcePixel != transparent) {
                    return true;
                }
                sourceX++;
            }
            sourceY++;
        }
        return false;
    }

    @Override
    public int getFlags(int layer) {
        return nativeDisplay.getInt(layer);
    }

    @Override
    public char getSymbol(int layer) {
        return nativeDisplay.getChar(layer);
    }

    @Override
    public void resetLayer(int port) {
        com.pelreRix.selroTra.bosStackE.ImageDecoderRegistry.releaseImage(this, port);
    }

    @Override
    public int writeObjectFlag(Object platformDependent, int attr, ByteSource source, int availableLength,
            boolean caActivation) {
        return com.pelreRix.selroTra.bosStackE.ImageDecoderRegistry.finishImage(platformDependent, this, attr, source,
                availableLength, caActivation);
    }

    @Override
    public int writeObject(Object platformDependent, int attr, ByteSource source, int availableLength) {
        return com.pelreRix.selroTra.bosStackE.ImageDecoderRegistry.prepareImage(platformDependent, this, source,
                availableLength);
    }

    @Override
    public void setEnabled(int layer, boolean enabled) {
        waitForFlush();
        // Layers mode is on only when it is both requested and accepted by prepareFlushMode. A
        // pending flush is waited for first.
        boolean isEnabled = this.nativeDisplay.prepareFlushMode(enabled);
        if (enabled && isEnabled) {
            flags2 = BitUtil.setFlag(flags2, FLAG_LAYERS);
        } else {
            flags2 = BitUtil.clearFlag(flags2, FLAG_LAYERS);
        }
    }

    @Override
    public void setMode(int layer, int color) {
        if (BitUtil.hasFlag(flags2, FLAG_LAYERS)) {
            nativeDisplay.setLayerBackgroundColor(color);
        }
    }

    @Override
    public boolean testRegion(int layer, int offscreenLayer, int p3, int p4, int p5, int p6, int p7, int p8,
            int p9, int p10, int p11) {
        if (BitUtil.hasFlag(this.flags2, FLAG_LAYERS)) {
            return nativeDisplay.setLayer(offscreens[offscreenLayer].originX, p3, p4, p5, p6, p7, p8, p9, p10, p11);
        }
        return false;
    }

    @Override
    public void unlockLayer(int attr) {
        // Flushes layers only in layers mode and marks the flush pending, so the next draw waits.
        if (BitUtil.hasFlag(this.flags2, FLAG_LAYERS)) {
            this.nativeDisplay.layersFlush();
            this.flags2 = BitUtil.setFlag(this.flags2, FLAG_FLUSH_PENDING);
        }
    }

    public int openOffscreenWithSize(int width, int height, boolean desired) {
        // Error codes: a negative native id is returned as is. -5 means no slot is left, and the
        // native offscreen is closed again. -2 means the rectangle could not be set, and both the
        // slot and the native offscreen are released.
        int id = nativeDisplay.openOffScreen(width, height);
        if (id < 0) {
            return id;
        }
        int layer = allocateOffscreenSlot();
        if (layer == -5) {
            nativeDisplay.closeOffScreen(id);
            return layer;
        }
        if (!offscreens[layer].setRectangleWithFlag(id, width, height, desired)) {
            closeOffscreen(layer);
            return -2;
        }
        return layer;
    }

    public void drawPixelNative(Viewport j, int id, int x, int y, int color) {
        nativeDisplay.drawPixelNative(id, x, y, color);
    }

    @Override
    public int computeLayerInfo(com.fenreren.selroTra.Sized destLayer, int id, int x, int y, boolean flip) {
        return nativeDisplay.readPixel(id, x, y);
    }

    protected Viewport createOffscreen() {
        return new Viewport();
    }

    protected boolean canUseNativeFill(Viewport j) {
        return true;
    }

    protected int closeOffscreen(int id) {
        // Returns 0 for an empty slot and for slots without bit 8.
        Viewport j = this.offscreens[id];
        if (j == null) {
            return 0;
        }
        boolean primary = BitUtil.hasFlag(j.stateFlags, 1);
        int direct = j.originX;
        int nativeHandle = 0;
        // For an image slot (bit 8), the content address is read before closeOffScreen releases
        // the handle. A slot with bit 1 frees its table entry but keeps its native offscreen.
        if (BitUtil.hasFlag(j.stateFlags, 8)) {
            nativeHandle = this.nativeDisplay.getImmutableImageContentAddress(direct);
        }
        this.releaseOffscreen(id);
        if (!primary) {
            this.nativeDisplay.closeOffScreen(direct);
        }
        return nativeHandle;
    }

    protected boolean isBlendAllowed(Viewport destLayer, Viewport destLayer1) {
        return false;
    }

    protected boolean matchesPixel(int indexInOffScreen, int indexToCopy, Viewport destLayer, Viewport destLayer1) {
        return true;
    }

    protected int loadImage(ByteSource source, int imageNativeReference) {
        int imageId = this.nativeDisplay.loadImmutableImage(source, imageNativeReference);
        // Only ids above 0 succeed; 0 and negative ids are returned unchanged.
        if (imageId > 0) {
            int layer = allocateOffscreenSlot();
            if (layer == -5) {
                this.nativeDisplay.closeOffScreen(imageId);
                return layer;
            }
            if (!this.offscreens[layer].setRectangleFromSource(imageId, source)) {
                this.closeOffscreen(layer);
                return -2;
            }
            return layer;
        }
        return imageId;
    }

    protected void drawRegion(int srcLayer, int sx, int sy, int width, int height, int transform, int destLayer,
            int x, int y, boolean alpha, boolean clip) {
        this.copyAreaTile(srcLayer, sx, sy, width, height, destLayer, x, y, clip);
    }

    protected int selectMode(Viewport destOffscreen, boolean transparent) {
        // alpha true chooses DRAW_MODE_PIXEL, which reads through computeLayerInfo and writes without
        // clipping. alpha false reads natively and writes with clipping.
        return transparent ? DRAW_MODE_PIXEL : DRAW_MODE_NATIVE;
    }

    protected void copyRegion(Viewport source, int sourceId, int sx, int sy, Viewport dest, int destLayer,
            int destId, int x, int y, int mode, boolean clip) {
        switch (mode) {
            case DRAW_MODE_PIXEL:
                this.drawPixelNative(dest, destId, x, y, this.computeLayerInfo(source, sourceId, sx, sy, true));
                break;
            case DRAW_MODE_NATIVE:
                this.drawPixel(dest, destId, x, y, this.nativeDisplay.readPixel(sourceId, sx, sy), clip);
                break;
            // DRAW_MODE_NONE and unknown modes draw nothing.
            default:
                break;
        }
    }

    /**
     * Returns {@code 1} by default.
     */
    protected int copyType(Viewport source, Viewport dest) {
        return 1;
    }

    protected void blendPixels(int sourceId, int x, int y, int layer, int[] quad, int factor,
            boolean inverted) {
        // Source pixels are always drawn fully opaque.
        int argb = nativeDisplay.readPixel(sourceId, x, y) | 0xFF000000;
        writePixels(layer, quad, inverted, argb);
    }

    /**
     * Fills the given quadrilateral with the supplied colour.
     */
    protected void writePixels(int layer, int[] quad, boolean inverted, int argb) {
        this.setColor(layer, argb);
        this.fillQuadrilateral(layer, selroTra.selroTra.selroTra.ByteAccess.wrap(quad), inverted);
    }

    protected void copyPixel(int sourceId, int sx, int sy, int destId, int x, int y, int factor) {
        nativeDisplay.copyPixelNative(sourceId, sx, sy, destId, x, y);
    }

    protected void copyScaled(int srcLayer, int destLayer, int destId, int width, int height, int x1,
            int y1, int x2, int y2, int stepX, int stepY, int shift) {
        int oid = this.offscreens[srcLayer].originX;
        this.nativeDisplay.drawRegularRectangularDeformedImageAlgorithm(oid, destId, width, height, x1, y1, x2, y2,
                stepX, stepY, shift);
    }

    public final int readPixelChecked(Viewport j, int id, int x, int y, boolean clip) {
        if (clip && (x < j.offsetX || y < j.offsetY || x > j.endX || y > j.endY)) {
            return -1;
        }
        return computeLayerInfo(j, id, x, y, false);
    }

    @Override
    public final void drawPixel(com.fenreren.selroTra.Sized destOffscreen, int id, int x, int y, int color,
            boolean clip) {
        Viewport j = (Viewport) destOffscreen;
        if (!clip || x >= j.offsetX && y >= j.offsetY && x <= j.endX && y <= j.endY) {
            drawPixelNative(j, id, x, y, color);
        }
    }

    protected final void drawPixelClipped(int layer, int x, int y, int color, boolean clip) {
        Viewport j = offscreens[layer];
        if (!clip || x >= j.offsetX && y >= j.offsetY && x <= j.endX && y <= j.endY) {
            drawPixelNative(j, j.originX, x, y, color);
            updateDirtyRows(j, y, y);
        }
    }

    /**
     * Marks the rows spanned by the Y coordinates of the given points as dirty;
     * returns whether any of them lies inside the clip.
     */
    protected final boolean isRegionVisible(Viewport j, ByteSource points, int lastIndex) {
        // Points are x, y int pairs, so the y values sit at int indices 1, 3, 5 and on up to
        // lastIndex. Example: lastIndex 7 reads the four y values of a quadrilateral.
        int yMax;
        int yMin = yMax = points.readInt(points.getAddress() + 4);
        int first = 3;
        int adr = points.getAddress() + (first << 2);
        for (int index = first; index <= lastIndex; index += 2) {
            int y = points.readInt(adr);
            yMin = BitUtil.min(y, yMin);
            yMax = BitUtil.max(y, yMax);
            adr += 8;
        }
        return isRowRangeVisible(j, yMin, yMax);
    }

    public final boolean isRowRangeVisible(Viewport j, int yMin, int yMax) {
        int top = BitUtil.max(yMin, j.offsetY);
        int bottom = BitUtil.min(yMax, j.endY);
        if (bottom < top) {
            return false;
        }
        updateDirtyRows(j, top, bottom);
        return true;
    }

    @Override
    public final void updateDirtyRows(com.fenreren.selroTra.Sized destOffscreen, int yMin, int yMax) {
        Viewport j = (Viewport) destOffscreen;
        // The band only widens: lastY keeps the lowest row and lastX the highest, both cast to
        // short.
        j.lastY = (short) BitUtil.min(j.lastY, yMin);
        j.lastX = (short) BitUtil.max(j.lastX, yMax);
    }

    protected final void flushLayer(int layer) {
        Viewport j = this.offscreens[layer];
        // Rows lastY to lastX form the dirty band; lastY below the height and lastX above -1 mean
        // something was drawn. No screen flush is issued in layers mode. FLAG_FLUSH_PENDING makes
        // the next draw call waitFlush before touching pixels.
        if (!BitUtil.hasFlag(flags2, FLAG_LAYERS) && j.lastY < j.startY && j.lastX > -1) {
            nativeDisplay.flushScreen(j.lastY, j.lastX);
            this.flags2 = BitUtil.setFlag(flags2, FLAG_FLUSH_PENDING);
        }
        j.computeBounds();
    }

    protected final int duplicateOffscreen(int layer, boolean copyContent) {
        int newLayer = this.allocateOffscreenSlot();
        if (newLayer == -5) {
            return newLayer;
        }
        Viewport[] offscreens = this.offscreens;
        offscreens[layer].copyTo(offscreens[newLayer], copyContent);
        return newLayer;
    }

    protected final int getOffscreenHeight(int layer) {
        return offscreens[layer].startY;
    }

    protected final int getOffscreenWidth(int layer) {
        return offscreens[layer].startX;
    }

    protected final void setColor(int layer, int color) {
        offscreens[layer].color = color;
    }

    protected final void setPixelOffset(int port, int offset, boolean enabled) {
        this.offscreens[port].stateFlags = BitUtil.withFlag(this.offscreens[port].stateFlags, 32, enabled);
        this.offscreens[port].pixelOffset = offset;
    }

    protected final void setCursor(int port, int count, char cursor) {
        Viewport j = offscreens[port];
        if (cursor != '\0') {
            j.stateFlags = BitUtil.setFlag(j.stateFlags, 64);
            j.cursor = cursor;
            j.pixelCount = count;
        } else {
            j.stateFlags = BitUtil.clearFlag(j.stateFlags, 64);
        }
    }

    protected final void setClipRectangle(int port, int x, int y, int width, int height) {
        // Stores an inclusive clip with each edge clamped to 0 .. size - 1. Example: x -3 and
        // width 10 on an 8-wide layer give columns 0 to 6.
        int maxWidth = this.getOffscreenWidth(port);
        int maxHeight = this.getOffscreenHeight(port);

        int offsetX = x;
        int offsetY = y;
        int endX = x + width - 1;
        int endY = y + height - 1;

        if (offsetX >= maxWidth) {
            offsetX = maxWidth - 1;
        }

        if (offsetY >= maxHeight) {
            offsetY = maxHeight - 1;
        }

        if (endX >= maxWidth) {
            endX = maxWidth - 1;
        }

        if (endY >= maxHeight) {
            endY = maxHeight - 1;
        }

        if (offsetX < 0) {
            offsetX = 0;
        }

        if (offsetY < 0) {
            offsetY = 0;
        }

        if (endX < 0) {
            endX = 0;
        }

        if (endY < 0) {
            endY = 0;
        }

        Viewport j = offscreens[port];
        j.offsetX = (short) offsetX;
        j.endX = (short) endX;
        j.offsetY = (short) offsetY;
        j.endY = (short) endY;
    }

    protected final void lockLayer(int layer) {
        // While FLAG_LOCKED is set, setLocked has already hidden the images, so hiding them per
        // draw is skipped.
        if (!BitUtil.hasFlag(flags2, FLAG_LOCKED)) {
            this.setFlushFlag(layer, true, true);
        }
    }

    protected final void releaseLock(int layer, boolean layerOnly) {
        // With layerOnly set (the caller passes bit 4 of the layer state), the layer is also
        // flushed through endLock. Otherwise the images are drawn back unless the driver is
        // locked.
        if (layerOnly) {
            this.endLock(layer, false);
        } else if (!BitUtil.hasFlag(flags2, FLAG_LOCKED)) {
            this.setFlushFlag(layer, false, true);
        }
    }

    protected void endLock(int layer, boolean layerOnly) {
        // The images are drawn back first, so they are part of the flushed rows. They are hidden
        // again afterwards if the driver stays locked. With layerOnly set and the driver unlocked,
        // they are not redrawn before the flush.
        if (!layerOnly || BitUtil.hasFlag(flags2, FLAG_LOCKED)) {
            this.setFlushFlag(layer, false, true);
        }
        flushLayer(layer);
        if (BitUtil.hasFlag(flags2, FLAG_LOCKED)) {
            this.setFlushFlag(layer, true, true);
        }
    }

    /**
     * Restores the background under the visible flying images ({@code show}
     * true) or saves that background and draws the images ({@code show}
     * false). The clip is reset to the whole layer and restored afterwards when
     * {@code keepClip} is set.
     */
    protected final void setFlushFlag(int layer, boolean show, boolean keepClip) {
        PenState[] flyingImages = this.flyingImages;
        int layerWidth = this.getOffscreenWidth(layer);
        int layerHeight = this.getOffscreenHeight(layer);
        Viewport j = this.offscreens[layer];
        short clipBottom = 0;
        short clipRight = 0;
        short clipTop = 0;
        short clipLeft = 0;
        // The loops below need the whole layer as clip. With keepClip set, the caller's clip is
        // saved here and put back at the end; otherwise the clip stays at the full layer.
        if (keepClip) {
            clipLeft = j.offsetX;
            clipTop = j.offsetY;
            clipRight = j.endX;
            clipBottom = j.endY;
        }
        this.setClipRectangle(layer, 0, 0, layerWidth, layerHeight);
        // Restoring runs in table order, the reverse of the draw loop below. The image drawn last
        // (index 0, on top) is undone first. The filter is cleared to (-1, 0) during the copies so
        // the saved background goes back unaltered, then the stored order and size are put back.
        if (show) {
            com.pelreRix.selroTra.bosStackF.DisplayBackend nd = this.nativeDisplay;
            int id = this.offscreens[layer].originX;
            int order = nd.getFilter(id, true);
            int size = nd.getFilter(id, false);
            nd.setFilter(id, -1, 0);
            int length = flyingImages.length;
            int i = -1;
            // Stops at the first null slot; enableLayer keeps the used entries packed from index
            // 0.
            while (++i < length) {
                PenState image = flyingImages[i];
                if (image == null) {
                    break;
                }
                if (image.visible) {
                    this.copyAreaTile(image.extentX, 0, 0, image.width, image.height, layer, image.lastX,
                            image.lastY, true);
                }
            }
            nd.setFilter(id, order, size);
        } else {
            int length = flyingImages.length;
            // Skips trailing null slots; after the increment, length is one past the last used
            // entry.
            while (--length >= 0 && flyingImages[length] == null) {
            }
            length++;
            // Draws from the last entry down to index 0, so lower indices end up on top.
            while (--length >= 0) {
                PenState image = flyingImages[length];
                if (image.visible) {
                    short sourceX = image.originX;
                    short sourceY = image.originY;
                    int imageWidth = image.width;
                    int imageHeight = image.height;
                    int offsetX = 0;
                    int offsetY = 0;
                    // An image hanging off the left or top edge is cut before its background is
                    // saved. Example: originX -5 and width 20 save a strip 15 wide, read from
                    // layer column 0 and stored at offset 5 in the image's background layer.
                    if (sourceX < 0) {
                        imageWidth += sourceX;
                        offsetX -= sourceX;
                        sourceX = 0;
                    }
                    if (sourceY < 0) {
                        imageHeight += sourceY;
                        offsetY -= sourceY;
                        sourceY = 0;
                    }
                    if (sourceX + imageWidth > layerWidth) {
                        imageWidth = layerWidth - sourceX;
                    }
                    if (sourceY + imageHeight > layerHeight) {
                        imageHeight = layerHeight - sourceY;
                    }
                    if (imageWidth > 0 && imageHeight > 0) {
                        // The background under the image is copied into the layer named by extentX
                        // before the image is drawn over it. The draw uses the uncut origin and
                        // relies on clipping.
                        this.copyAreaTile(layer, sourceX, sourceY, imageWidth, imageHeight, image.extentX, offsetX,
                                offsetY, true);
                        this.drawRegion(image.sourceLayer, 0, 0, image.width, image.height, 0, layer, image.originX,
                                image.originY, false, true);
                    }
                    // Records where the background was saved; the restore branch copies it back to
                    // this spot.
                    image.lastX = image.originX;
                    image.lastY = image.originY;
                }
            }
        }
        if (keepClip) {
            j.offsetX = clipLeft;
            j.offsetY = clipTop;
            j.endX = clipRight;
            j.endY = clipBottom;
        }
    }

    /**
     * Copies a region pixel by pixel, applying one of the eight transforms
     * (0 to 7); odd transforms swap the axes.
     */
    protected final void drawTileDefault(int srcLayer, int sx, int sy, int width, int height, int transform,
            int destLayer, int dx, int dy, boolean alpha, boolean clip) {
        // Transforms 1, 3, 5 and 7 swap the axes, so source columns run along destination rows.
        boolean swap = (transform & 3) % 2 == 1;
        Viewport j = this.offscreens[destLayer];
        if (clip) {
            short clipX = j.offsetX;
            short clipRight = j.endX;
            short clipY = j.offsetY;
            short clipBottom = j.endY;
            // A clip whose left equals its right or whose top equals its bottom draws nothing.
            if (clipX == clipRight || clipY == clipBottom) {
                return;
            }
            // With the axes swapped, destination x spans the source height and destination y the
            // source width, so clipping trims the crossed dimension and source coordinate. The
            // source start moves only by what is trimmed at the edge the walk below starts from:
            // the right for transforms 1, 2, 4 and 5, the bottom for 2, 3, 5 and 6.
            boolean fromRight = transform == 1 || transform == 2 || transform == 4 || transform == 5;
            boolean fromBottom = transform == 2 || transform == 3 || transform == 5 || transform == 6;
            if (swap) {
                if (dx < clipX) {
                    int clipToLeft = clipX - dx;
                    height -= clipToLeft;
                    sy += fromRight ? 0 : clipToLeft;
                    dx = clipX;
                }
                if (dy < clipY) {
                    int clipToTop = clipY - dy;
                    width -= clipToTop;
                    sx += fromBottom ? 0 : clipToTop;
                    dy = clipY;
                }
                if (dy + width > clipBottom) {
                    sx += fromBottom ? dy + width - (clipBottom + 1) : 0;
                    width = -dy + (clipBottom + 1);
                }
                if (dx + height > clipRight) {
                    sy += fromRight ? dx + height - (clipRight + 1) : 0;
                    height = -dx + (clipRight + 1);
                }
            } else {
                if (dx < clipX) {
                    int clipToLeft = clipX - dx;
                    width -= clipToLeft;
                    sx += fromRight ? 0 : clipToLeft;
                    dx = clipX;
                }
                if (dy < clipY) {
                    int clipToTop = clipY - dy;
                    height -= clipToTop;
                    sy += fromBottom ? 0 : clipToTop;
                    dy = clipY;
                }
                if (dx + width > clipRight) {
                    sx += fromRight ? dx + width - (clipRight + 1) : 0;
                    width = -dx + (clipRight + 1);
                }
                if (dy + height > clipBottom) {
                    sy += fromBottom ? dy + height - (clipBottom + 1) : 0;
                    height = -dy + (clipBottom + 1);
                }
            }
            if (width <= 0 || height <= 0) {
                return;
            }
        }
        j.lastY = (short) BitUtil.min(j.lastY, dy);
        j.lastX = (short) BitUtil.max(j.lastX, dy + (swap ? width : height) - 1);
        // from here on width and height hold the end coordinates of the destination walk
        int stepX = 1;
        int stepY = 1;
        // The loops below stop when the coordinate equals the end, so ends are exclusive in the
        // step direction. Example for transform 0: dx 10 and width 5 give end 15, so x runs 10 to
        // 14. Transform 2 with the same input sets dx to 14, end to 9 and stepX to -1, so x runs
        // 14 down to 10.
        switch (transform) {
            case 0:
                width = dx + width;
                height = dy + height;
                break;
            case 1:
                {
                    dx += height - 1;
                    int previous = height;
                    height = dy + width;
                    width = dx - previous;
                    stepX = -1;
                    break;
                }
            case 2:
                dx += width - 1;
                dy += height - 1;
                width = dx - width;
                height = dy - height;
                stepX = -1;
                stepY = -1;
                break;
            case 3:
                {
                    dy += width - 1;
                    int previous = width;
                    width = dx + height;
                    height = dy - previous;
                    stepY = -1;
                    break;
                }
            case 4:
                dx += width - 1;
                width = dx - width;
                height = dy + height;
                stepX = -1;
                break;
            case 5:
                {
                    dx += height - 1;
                    dy += width - 1;
                    int previous = width;
                    width = dx - height;
                    height = dy - previous;
                    stepX = -1;
                    stepY = -1;
                    break;
                }
            case 6:
                dy += height - 1;
                height = dy - height;
                width = dx + width;
                stepY = -1;
                break;
            case 7:
                {
                    int previous = width;
                    width = dx + height;
                    height = dy + previous;
                    break;
                }
            default:
                break;
        }
        int startX = dx;
        int sourceStart = swap ? sy : sx;
        Viewport source = this.offscreens[srcLayer];
        int mode = selectMode(source, alpha);
        int sourceOffscreen = source.originX;
        int offscreen = j.originX;

        while (dy != height) {
            int x = startX;
            // The inner loop walks a destination row. The source follows sy when the axes are
            // swapped and sx otherwise, and the other source coordinate advances once per row.
            if (swap) {
                sy = sourceStart;
            } else {
                sx = sourceStart;
            }
            while (x != width) {
                copyRegion(source, sourceOffscreen, sx, sy, j, destLayer, offscreen, x, dy, mode, clip);
                x += stepX;
                if (swap) {
                    sy++;
                } else {
                    sx++;
                }
            }
            dy += stepY;
            if (swap) {
                sx++;
            } else {
                sy++;
            }
        }
    }

    /**
     * Fills a circle row by row using the midpoint algorithm.
     */
    protected final void fillRowsOf(int layer, int centerX, int centerY, int radius, boolean xor) {
        Viewport j = offscreens[layer];
        int nativeColor = j.color;
        int offscreen = j.originX;
        if (!isRowRangeVisible(j, centerY - (radius << 1), centerY + (radius << 1))) {
            return;
        }
        // Midpoint circle with the decision scaled by 4 (5 - 4r). Each step fills four mirrored
        // spans, and two more spans after the loop cover the rows where penX reached penY.
        int penX = 0;
        int penY = radius;
        int decision = 5 - (radius << 2);
        while (penX < penY) {
            this.fillSpanWithColor(j, offscreen, -penX + centerX, penX + centerX, penY + centerY, nativeColor, xor);
            this.fillSpanWithColor(j, offscreen, -penX + centerX, penX + centerX, -penY + centerY, nativeColor, xor);
            this.fillSpanWithColor(j, offscreen, -penY + centerX, penY + centerX, penX + centerY, nativeColor, xor);
            this.fillSpanWithColor(j, offscreen, -penY + centerX, penY + centerX, -penX + centerY, nativeColor, xor);
            if (decision > 0) {
                penY--;
                decision -= penY << 3;
            }
            penX++;
            decision += (penX << 3) + 4;
        }
        this.fillSpanWithColor(j, offscreen, centerX - penX, centerX + penX, centerY + penY, nativeColor, xor);
        this.fillSpanWithColor(j, offscreen, centerX - penX, centerX + penX, centerY - penY, nativeColor, xor);
    }

    public final void drawHorizontalLine(int layer, int x0, int x1, int y, int mode, boolean clip,
            boolean markDirty) {
        Viewport j = offscreens[layer];
        // Endpoints are ordered and, when clip is set, trimmed to the inclusive clip; a line
        // wholly outside the clip returns without drawing.
        if (x0 > x1) {
            int swap = x1;
            x1 = x0;
            x0 = swap;
        }
        if (clip) {
            if (y < j.offsetY || y > j.endY) {
                return;
            }
            short left = j.offsetX;
            short right = j.endX;
            if (x0 < left) {
                if (x1 < left) {
                    return;
                }
                x0 = left;
            }
            if (x1 > right) {
                if (x0 > right) {
                    return;
                }
                x1 = right;
            }
        }
        if (markDirty) {
            updateDirtyRows(j, y, y);
        }
        int color = j.color;
        int offscreen = j.originX;
        if ((mode & 2) == 2) {
            // dotted: two pixels on, two off
            int phase = 0;
            for (; x0 <= x1; x0++) {
                if ((3 >>> phase & 1) == 1) {
                    this.drawPixelNative(j, offscreen, x0, y, color);
                }
                phase = (phase + 1) % 4;
            }
        } else if (canUseNativeFill(j)) {
            this.nativeDisplay.fillRectNative(offscreen, x0, y, x1, y, color);
        } else {
            for (; x0 <= x1; x0++) {
                this.drawPixelNative(j, offscreen, x0, y, color);
            }
        }
    }

    public final void drawVerticalLine(int layer, int x, int y0, int y1, int mode, boolean clip,
            boolean markDirty) {
        Viewport j = this.offscreens[layer];
        if (y0 > y1) {
            int swap = y1;
            y1 = y0;
            y0 = swap;
        }
        if (clip) {
            if (x < j.offsetX || x > j.endX) {
                return;
            }
            short top = j.offsetY;
            short bottom = j.endY;
            if (y0 < top) {
                if (y1 < top) {
                    return;
                }
                y0 = top;
            }
            if (y1 > bottom) {
                if (y0 > bottom) {
                    return;
                }
                y1 = bottom;
            }
        }
        if (markDirty) {
            updateDirtyRows(j, y0, y1);
        }
        int color = j.color;
        int offscreen = j.originX;
        if ((mode & 2) == 2) {
            // dotted: two pixels on, two off
            int phase = 0;
            for (; y0 <= y1; y0++) {
                if ((3 >>> phase & 1) == 1) {
                    this.drawPixelNative(j, offscreen, x, y0, color);
                }
                phase = (phase + 1) % 4;
            }
        } else {
            for (; y0 <= y1; y0++) {
                this.drawPixelNative(j, offscreen, x, y0, color);
            }
        }
    }

    public final void drawRectangleOutline(int layer, int x, int y, int width, int height, int mode,
            boolean inverted) {
        int xWidth = x + width;
        int yLen = y + height;
        drawHorizontalLine(layer, x, xWidth, y, mode, inverted, false);
        drawVerticalLine(layer, xWidth, y, yLen, mode, inverted, false);
        drawVerticalLine(layer, x, y, yLen, mode, inverted, false);
        drawHorizontalLine(layer, x, xWidth, yLen, mode, inverted, false);
    }

    protected final void drawRectangleFilled(int layer, int x, int y, int width, int height, boolean inverted) {
        Viewport j = this.offscreens[layer];
        // Edges are inclusive (endX = x + width - 1). Clipping applies only when inverted is set,
        // and an empty result draws nothing.
        int endX = x + width - 1;
        int endY = y + height - 1;
        if (inverted && (x < j.offsetX || y < j.offsetY || endX > j.endX || endY > j.endY)) {
            short minX = j.offsetX;
            short maxRight = j.endX;
            short minY = j.offsetY;
            short maxBottom = j.endY;
            if (x < minX) {
                width -= minX - x;
                x = minX;
            }
            if (y < minY) {
                height -= minY - y;
                y = minY;
            }
            if (x + width > maxRight) {
                width = -x + (maxRight + 1);
            }
            if (y + height > maxBottom) {
                height = -y + (maxBottom + 1);
            }
            endY = y + height - 1;
            endX = x + width - 1;
        }
        if (width > 0 && height > 0) {
            this.updateDirtyRows(j, y, endY);
            if (canUseNativeFill(j)) {
                nativeDisplay.fillRectNative(j.originX, x, y, endX, endY, j.color);
            } else {
                int nativeColor = j.color;
                int offscreen = j.originX;
                for (; y <= endY; y++) {
                    int startX = x;
                    while (x <= endX) {
                        this.drawPixelNative(j, offscreen, x++, y, nativeColor);
                    }
                    x = startX;
                }
            }
        }
    }

    protected final void drawRoundRectangle(int layer, int x, int y, int width, int height, int arcWidth,
            int arcHeight, int mode, boolean inverted) {
        // Corner radii are half the arc size, capped at half the rectangle. Example: arcWidth 10
        // and width 6 give rw 3.
        int rw = BitUtil.min(arcWidth >> 1, width >> 1);
        int rh = BitUtil.min(arcHeight >> 1, height >> 1);

        // Radii of 1 or less fall back to a plain rectangle.
        if (rw > 1 && rh > 1) {
            int left = x;
            int right = x + width - (rw << 1);
            int top = y;
            int bottom = y + height - (rh << 1);
            if ((mode & 1) == 0) {
                getLayerTable().drawArc(layer, left + rw, top + rh, rw, rh, 180, 90, mode, inverted);
                getLayerTable().drawArc(layer, right + rw, top + rh, rw, rh, 90, 0, mode, inverted);
                getLayerTable().drawArc(layer, left + rw, bottom + rh, rw, rh, 270, 180, mode, inverted);
                getLayerTable().drawArc(layer, right + rw, bottom + rh, rw, rh, 0, 270, mode, inverted);

                this.drawHorizontalLine(layer, x + rw + 1, x + width - rw - 1, top, mode, inverted, false);
                this.drawHorizontalLine(layer, x + rw + 1, x + width - rw - 1, y + height, mode, inverted, false);
                this.drawVerticalLine(layer, x, y + rh + 1, y + height - rh - 1, mode, inverted, false);
                this.drawVerticalLine(layer, x + width, y + rh + 1, y + height - rh - 1, mode, inverted, false);
            } else {
                right--;
                bottom--;
                this.drawEllipseOp(layer, left + rw, top + rh, -rw, -rh, mode, inverted);
                this.drawEllipseOp(layer, right + rw, top + rh, rw, -rh, mode, inverted);
                this.drawEllipseOp(layer, left + rw, bottom + rh, -rw, rh, mode, inverted);
                this.drawEllipseOp(layer, right + rw, bottom + rh, rw, rh, mode, inverted);

                // When filled, three rectangles cover the band between the top corners, the middle
                // and the band between the bottom corners; the quadrant fills cover the corners.
                this.drawRectangleFilled(layer, x + rw + 1, y, width - arcWidth - 1, rh + 1, inverted);
                this.drawRectangleFilled(layer, x, y + rh + 1, width, height - arcHeight, inverted);
                this.drawRectangleFilled(layer, x + rw + 1, y + height - rh - 1, width - arcWidth - 1, rh + 1,
                        inverted);
            }
            // The whole height is marked dirty once here; the outline lines above pass markDirty
            // false.
            this.isRowRangeVisible(this.offscreens[layer], y, y + height);
            return;
        }
        if ((mode & 1) == 0) {
            this.drawRectangleOutline(layer, x, y, width, height, mode, inverted);
        } else {
            this.drawRectangleFilled(layer, x, y, width, height, inverted);
        }
    }

    protected final void copyAreaTile(int srcLayer, int sx, int sy, int width, int height, int destLayer, int x,
            int y, boolean useXRay) {
        Viewport j = this.offscreens[destLayer];
        // With useXRay set, the destination is clipped, and the source origin moves by the same
        // amount the destination is trimmed.
        if (useXRay) {
            short clipX = j.offsetX;
            short clipRight = j.endX;
            short clipY = j.offsetY;
            short clipBottom = j.endY;
            if (x < clipX) {
                int shiftLeft = clipX - x;
                width -= shiftLeft;
                x = clipX;
                sx += shiftLeft;
            }
            if (y < clipY) {
                int shiftUp = clipY - y;
                height -= shiftUp;
                y = clipY;
                sy += shiftUp;
            }
            if (x + width > clipRight) {
                width = -x + (clipRight + 1);
            }
            if (y + height > clipBottom) {
                height = -y + (clipBottom + 1);
            }
            if (width <= 0 || height <= 0) {
                return;
            }
        }
        // The dirty band covers destination rows y to y + height - 1.
        j.lastY = (short) BitUtil.min(j.lastY, y);
        j.lastX = (short) BitUtil.max(j.lastX, y + height - 1);
        nativeDisplay.copyAreaNative(this.offscreens[srcLayer].originX, sx, sy, width, height, j.originX, x, y);
    }

    /**
     * Draws the source layer scaled into the axis-aligned rectangle given by
     * the points, using 20-bit fixed point steps.
     */
    protected final void drawBufferInternal(int srcLayer, int destLayer, ByteSource bytes, boolean inverted) {
        int shift = 20;
        Viewport j = this.offscreens[srcLayer];
        char sourceWidth = j.startX;
        char sourceHeight = j.startY;
        int x0 = bytes.readInt(bytes.getAddress() + 0);
        int y0 = bytes.readInt(bytes.getAddress() + 4);
        int x1 = bytes.readInt(bytes.getAddress() + 8);
        int y3 = bytes.readInt(bytes.getAddress() + 28);
        // num1 and num2 are the source sizes, and d1 and d2 are source pixels per destination
        // pixel, all in 20-bit fixed point. Example: a source 100 wide drawn from x0 0 to x1 199
        // gives d1 = (100 << 20) / 200 = 524288, half a source pixel per column. Sizes must stay
        // below 2048 for the shift to fit in an int.
        int num1 = sourceWidth << shift;
        int num2 = sourceHeight << shift;
        int d1 = (sourceWidth << shift) / (x1 + 1 - x0);
        int d2 = (sourceHeight << shift) / (y3 + 1 - y0);

        Viewport destOffScreen = offscreens[destLayer];
        int offscreen1 = destOffScreen.originX;
        short clipLeft = destOffScreen.offsetX;
        short clipRight = destOffScreen.endX;
        short clipTop = destOffScreen.offsetY;
        short clipBottom = destOffScreen.endY;

        if (x0 < clipLeft) {
            x0 = clipLeft;
        }
        if (y0 < clipTop) {
            y0 = clipTop;
        }
        // Trimming the right or bottom edge also shortens the source span by the removed pixels
        // times the step.
        if (x1 > clipRight) {
            num1 -= (x1 - clipRight) * d1;
            x1 = clipRight;
        }
        if (y3 > clipBottom) {
            num2 -= (y3 - clipBottom) * d2;
            y3 = clipBottom;
        }
        // Nothing is drawn unless the clipped box spans at least two columns and two rows.
        if (x1 - x0 > 0 && y3 - y0 > 0) {
            this.copyScaled(srcLayer, destLayer, offscreen1, num1, num2, x0, y0, x1, y3, d1, d2, shift);
        }
    }

    /**
     * Draws the source layer into a trapezoid whose two parallel sides follow
     * one axis, one destination line at a time (20-bit fixed point).
     */
    protected final void drawSpanInterp(int srcLayer, int destLayer, ByteSource points, boolean vertical,
            boolean reversed, boolean xor) {
        int shift = 20;
        int sourceWidth = this.getOffscreenWidth(srcLayer);
        int sourceHeight = this.getOffscreenHeight(srcLayer);
        int scaledWidth = sourceWidth << shift;
        int scaledHeight = sourceHeight << shift;
        int spanLength;
        int mainLength;
        int mainStart;
        int lowStart;
        int highStart;
        int highEnd;
        int mainEnd;
        int lowEnd;
        if (vertical) {
            if (reversed) {
                spanLength = scaledWidth;
                mainLength = scaledHeight;
                mainStart = points.readInt(points.getAddress() + 0);
                lowStart = points.readInt(points.getAddress() + 4);
                highStart = points.readInt(points.getAddress() + 12);
                highEnd = points.readInt(points.getAddress() + 20);
                mainEnd = points.readInt(points.getAddress() + 24);
                lowEnd = points.readInt(points.getAddress() + 28);
            } else {
                mainLength = scaledWidth;
                spanLength = scaledHeight;
                mainStart = points.readInt(points.getAddress() + 0);
                lowStart = points.readInt(points.getAddress() + 4);
                mainEnd = points.readInt(points.getAddress() + 8);
                lowEnd = points.readInt(points.getAddress() + 12);
                highEnd = points.readInt(points.getAddress() + 20);
                highStart = points.readInt(points.getAddress() + 28);
            }
        } else if (reversed) {
            spanLength = scaledHeight;
            mainLength = scaledWidth;
            lowStart = points.readInt(points.getAddress() + 0);
            mainStart = points.readInt(points.getAddress() + 4);
            lowEnd = points.readInt(points.getAddress() + 8);
            mainEnd = points.readInt(points.getAddress() + 12);
            highEnd = points.readInt(points.getAddress() + 16);
            highStart = points.readInt(points.getAddress() + 24);
        } else {
            mainLength = scaledHeight;
            spanLength = scaledWidth;
            lowStart = points.readInt(points.getAddress() + 0);
            mainStart = points.readInt(points.getAddress() + 4);
            highStart = points.readInt(points.getAddress() + 8);
            highEnd = points.readInt(points.getAddress() + 16);
            lowEnd = points.readInt(points.getAddress() + 24);
            mainEnd = points.readInt(points.getAddress() + 28);
        }
        int mainDelta = mainEnd - mainStart;
        boolean forward = mainDelta > 0;
        int lowFirst = forward ? lowStart : lowEnd;
        int lowLast = forward ? lowEnd : lowStart;
        int highLast = forward ? highEnd : highStart;
        int highFirst = forward ? highStart : highEnd;
        int mainPos = mainStart;
        // A zero main length draws nothing.
        if (mainDelta == 0) {
            return;
        }
        // steps counts lines inclusively. Example: mainStart 10 and mainEnd 19 give 10 steps. The
        // loop walks line 9 down to 0, that is main coordinates 19 down to 10.
        int steps = mainDelta + (forward ? 1 : -1);
        int lowStep = (lowLast - lowFirst << shift) / steps;
        int highStep = (highLast - highFirst << shift) / steps;
        int sourceMainStep = mainLength / steps;
        // Edge positions start at the far end and step back once per line, matching the line
        // counter that runs toward 0.
        int lowPos = (forward ? lowLast : lowFirst) << shift;
        int highPos = (forward ? highLast : highFirst) << shift;
        Viewport[] offscreens = this.offscreens;
        Viewport j = offscreens[destLayer];
        Viewport source = offscreens[srcLayer];
        int offscreenTarget = j.originX;
        int offscreenSource = source.originX;
        int factor = copyType(source, j);
        int line = steps;
        while (forward ? --line >= 0 : ++line <= 0) {
            int spanStart = lowPos >> shift;
            int spanDelta = (highPos >> shift) - spanStart;
            if (spanDelta != 0) {
                boolean spanForward = spanDelta > 0;
                int spanSteps = spanDelta + (spanForward ? 1 : -1);
                int sourceMain = sourceMainStep * line >> shift;
                int sourceSpanStep = spanLength / spanSteps;
                int mainCoordinate = mainPos + line;
                int column = spanSteps;
                while (spanForward ? --column >= 0 : ++column <= 0) {
                    int sourceSpan = sourceSpanStep * column >> shift;
                    int sourceX;
                    int sourceY;
                    if (vertical ^ reversed) {
                        sourceX = sourceMain;
                        sourceY = sourceSpan;
                    } else {
                        sourceX = sourceSpan;
                        sourceY = sourceMain;
                    }
                    int targetX;
                    int targetY;
                    if (vertical) {
                        targetX = mainCoordinate;
                        targetY = spanStart + column;
                    } else {
                        targetX = spanStart + column;
                        targetY = mainCoordinate;
                    }
                    // With xor set, target pixels outside the clip are skipped.
                    if (xor && (targetX < j.offsetX || targetY < j.offsetY || targetX > j.endX
                            || targetY > j.endY)) {
                        continue;
                    }
                    copyPixel(offscreenSource, sourceX, sourceY, offscreenTarget, targetX, targetY, factor);
                }
            }
            lowPos -= lowStep;
            highPos -= highStep;
        }
    }

    /**
     * Draws the source layer into an arbitrary quadrilateral by filling one
     * small quad per source pixel (20-bit fixed point).
     */
    protected final void drawWarpedImage(int srcLayer, int destLayer, ByteSource bytes, boolean inverted) {
        Viewport j = offscreens[destLayer];
        Viewport source = offscreens[srcLayer];
        int nativeColor = j.color;
        int shift = 20;
        char width = source.startX;
        char height = source.startY;
        int offscreen = source.originX;
        int factor = copyType(source, j);
        int x0 = bytes.readInt(bytes.getAddress() + 0);
        int y0 = bytes.readInt(bytes.getAddress() + 4);
        int x1 = bytes.readInt(bytes.getAddress() + 8);
        int y1 = bytes.readInt(bytes.getAddress() + 12);
        int x2 = bytes.readInt(bytes.getAddress() + 16);
        int y2 = bytes.readInt(bytes.getAddress() + 20);
        int x3 = bytes.readInt(bytes.getAddress() + 24);
        int y3 = bytes.readInt(bytes.getAddress() + 28);
        // Edges are interpolated from the bottom edge (points 3 to 2) toward the top edge (points
        // 0 to 1), one step per source row. Each source pixel is filled as a small quad in its own
        // colour. A source with width or height 0 makes these divisions throw ArithmeticException.
        int leftYStep = (y0 - y3 << shift) / height;
        int rightYStep = (y1 - y2 << shift) / height;
        int leftXStep = (x0 - x3 << shift) / height;
        int rightXStep = (x1 - x2 << shift) / height;
        int[] quad = new int[8];
        int leftY = y3 << shift;
        int rightY = y2 << shift;
        int rowYStep = (rightY - leftY) / width;
        int leftX = x3 << shift;
        int rightX = x2 << shift;
        int rowXStep = (rightX - leftX) / width;
        int row = height;
        while (--row >= 0) {
            int nextLeftX = leftX + leftXStep;
            int nextRightX = rightX + rightXStep;
            int nextLeftY = leftY + leftYStep;
            int nextRightY = rightY + rightYStep;
            int nextRowXStep = (nextRightX - nextLeftX) / width;
            int nextRowYStep = (nextRightY - nextLeftY) / width;
            int currentY = rightY;
            int nextY = nextRightY;
            int currentX = rightX;
            int nextX = nextRightX;
            quad[0] = nextX >> shift;
            quad[1] = nextY >> shift;
            quad[6] = currentX >> shift;
            quad[7] = currentY >> shift;
            int column = width;
            while (--column >= 0) {
                int previousX = currentX - rowXStep;
                int previousNextX = nextX - nextRowXStep;
                int previousY = currentY - rowYStep;
                int previousNextY = nextY - nextRowYStep;
                quad[2] = quad[0];
                quad[3] = quad[1];
                quad[4] = quad[6];
                quad[5] = quad[7];
                quad[0] = previousNextX >> shift;
                quad[1] = previousNextY >> shift;
                quad[6] = previousX >> shift;
                quad[7] = previousY >> shift;
                blendPixels(offscreen, column, row, destLayer, quad, factor, inverted);
                currentX = previousX;
                nextX = previousNextX;
                currentY = previousY;
                nextY = previousNextY;
            }
            leftY = nextLeftY;
            rightY = nextRightY;
            rowYStep = nextRowYStep;
            leftX = nextLeftX;
            rightX = nextRightX;
            rowXStep = nextRowXStep;
        }
        // The per-pixel fills overwrite the layer colour, so the saved colour is put back.
        this.setColor(destLayer, nativeColor);
    }

    protected final void fillQuadrilateral(int layer, ByteSource arraySrc, boolean inverted) {
        int x0 = arraySrc.readInt(arraySrc.getAddress() + 0);
        int y0 = arraySrc.readInt(arraySrc.getAddress() + 4);
        int x1 = arraySrc.readInt(arraySrc.getAddress() + 8);
        int y1 = arraySrc.readInt(arraySrc.getAddress() + 12);
        int x2 = arraySrc.readInt(arraySrc.getAddress() + 16);
        int y2 = arraySrc.readInt(arraySrc.getAddress() + 20);
        int x3 = arraySrc.readInt(arraySrc.getAddress() + 24);
        int y3 = arraySrc.readInt(arraySrc.getAddress() + 28);

        // Degenerate shapes come first. All x equal gives a vertical line and all y equal a
        // horizontal one, or a single point when the other axis is equal too.
        if (x0 == x1 && x2 == x3 && x1 == x2) {
            int minY = BitUtil.min(BitUtil.min(BitUtil.min(y0, y1), y2), y3);
            int maxY = BitUtil.max(BitUtil.max(BitUtil.max(y0, y1), y2), y3);
            if (maxY == minY) {
                this.drawPixelClipped(layer, x0, y0, this.offscreens[layer].color, inverted);
            } else {
                this.drawVerticalLine(layer, x0, minY, maxY, 0, inverted, false);
            }
            return;
        }
        if (y0 == y1 && y2 == y3 && y1 == y2) {
            int minX = BitUtil.min(BitUtil.min(BitUtil.min(x0, x1), x2), x3);
            int maxX = BitUtil.max(BitUtil.max(BitUtil.max(x0, x1), x2), x3);
            if (maxX == minX) {
                this.drawPixelClipped(layer, x0, y0, this.offscreens[layer].color, inverted);
            } else {
                this.drawHorizontalLine(layer, minX, maxX, y0, 0, inverted, false);
            }
            return;
        }
        // An axis-aligned rectangle with its corners in either order. Edges are inclusive, so x0 2
        // and x1 5 fill a width of 4.
        if (x0 == x3 && x1 == x2 && y0 == y1 && y2 == y3) {
            int moveX = x1 - x0;
            int moveY = y2 - y0;
            int startX = x0;
            int startY = y0;
            if (moveX < 0) {
                moveX = -moveX;
                startX = x1;
            }
            if (moveY < 0) {
                moveY = -moveY;
                startY = y2;
            }
            this.drawRectangleFilled(layer, startX, startY, moveX + 1, moveY + 1, inverted);
            return;
        }
        PolygonFiller.fill(this, layer, arraySrc, 8, inverted);
    }

    protected final boolean fillPolygon(int layer, ByteSource arraySrc, int numPoints, boolean inverted) {
        // 6 ints is a triangle and 8 a quadrilateral. Larger polygons are refused with false
        // beyond twice getScreenCount() ints.
        if (numPoints == 6) {
            this.fillTriangle(layer, arraySrc, inverted);
        } else if (numPoints == 8) {
            this.fillQuadrilateral(layer, arraySrc, inverted);
        } else {
            if (numPoints > getScreenCount() * 2) {
                return false;
            }
            PolygonFiller.fill(this, layer, arraySrc, numPoints, inverted);
        }
        return true;
    }

    protected final void fillTriangle(int layer, ByteSource arraySrc, boolean inverted) {
        int x0 = arraySrc.readInt(arraySrc.getAddress() + 0);
        int y0 = arraySrc.readInt(arraySrc.getAddress() + 4);
        int x1 = arraySrc.readInt(arraySrc.getAddress() + 8);
        int y1 = arraySrc.readInt(arraySrc.getAddress() + 12);
        int x2 = arraySrc.readInt(arraySrc.getAddress() + 16);
        int y2 = arraySrc.readInt(arraySrc.getAddress() + 20);

        if (x0 == x1 && x1 == x2) {
            int minY = BitUtil.min(BitUtil.min(y0, y1), y2);
            int maxY = BitUtil.max(BitUtil.max(y0, y1), y2);
            if (maxY == minY) {
                this.drawPixelClipped(layer, x0, y0, this.offscreens[layer].color, inverted);
            } else {
                this.drawVerticalLine(layer, x0, minY, maxY, 0, inverted, false);
            }
            return;
        }
        if (y0 == y1 && y1 == y2) {
            int minX = BitUtil.min(BitUtil.min(x0, x1), x2);
            int maxX = BitUtil.max(BitUtil.max(x0, x1), x2);
            if (maxX == minX) {
                this.drawPixelClipped(layer, x0, y0, this.offscreens[layer].color, inverted);
            } else {
                this.drawHorizontalLine(layer, minX, maxX, y0, 0, inverted, false);
            }
            return;
        }
        PolygonFiller.fill(this, layer, arraySrc, 6, inverted);
    }

    protected final void drawPolygonOutline(int layer, ByteSource arraySrc, int nbPoints, int mode,
            boolean inverted) {
        // Walks from the second-to-last point down to the first, joining each point to the next
        // one, and the final call closes the shape. Example: 6 ints (3 points) draw p2 to p1, p1
        // to p0, then p0 to p2.
        for (int loop = arraySrc.getAddress() + (nbPoints - 4 << 2); loop >= arraySrc.getAddress(); loop -= 8) {
            this.drawLineNormalized(layer, arraySrc.readInt(loop + 8), arraySrc.readInt(loop + 12),
                    arraySrc.readInt(loop), arraySrc.readInt(loop + 4), mode, inverted);
        }
        int base = arraySrc.getAddress();
        int x1 = arraySrc.readInt(base);
        int y1 = arraySrc.readInt(base + 4);
        int last = arraySrc.getAddress() + (nbPoints - 2 << 2);
        this.drawLineNormalized(layer, x1, y1, arraySrc.readInt(last), arraySrc.readInt(last + 4), mode, inverted);
    }

    public static void drawArcSpan(DisplayDriver driver, Viewport j, int centerX, int startOffset, int endOffset,
            int x, int y, boolean endReached, boolean startReached, boolean reversed, int mode, boolean clip,
            int phase) {
        int nativeColor = j.color;
        int offscreen = j.originX;
        // The span runs from x to the end line, the start line or the centre column, depending on
        // which end has been reached and the quadrant's direction.
        if (endReached && !reversed) {
            driver.fillSpanWithColor(j, offscreen, x, centerX + endOffset, y, nativeColor, clip);
        } else if (startReached && reversed) {
            driver.fillSpanWithColor(j, offscreen, x, centerX + startOffset, y, nativeColor, clip);
        } else {
            driver.fillSpanWithColor(j, offscreen, x, centerX, y, nativeColor, clip);
        }
    }

    /**
     * Draws one quadrant of an elliptical arc with the midpoint algorithm,
     * limited by the start and end points of the arc.
     */
    private void drawEllipseQuadrant(int layer, int centerX, int centerY, int radiusX, int radiusY, int startX,
            int startY, int endX, int endY, boolean counterClockwise, int mode, boolean clip) {
        int signX = radiusX >= 0 ? 1 : -1;
        int signY = radiusY > 0 ? 1 : -1;
        Viewport j = offscreens[layer];
        int nativeColor = j.color;
        int offscreen = j.originX;
        int x = 0;
        int y = radiusY * signY;
        long rx2 = radiusX * radiusX;
        long twoRx2 = 2L * rx2;
        long ry2 = radiusY * radiusY;
        long twoRy2 = 2L * ry2;
        long decision = ry2 - rx2 * radiusY * signY + (rx2 >> 2);
        long dx = 0L;
        long dy = twoRx2 * radiusY * signY;
        int phase = 0;
        // An arc end counts for this quadrant only when its point lies strictly inside it. When
        // just one end does, the arc is cut on that side only.
        boolean hasStart = startY * signY > 0 && startX * signX > 0;
        boolean hasEnd = endY * signY > 0 && endX * signX > 0;
        boolean oneSided = hasStart ^ hasEnd;
        LayerBlockOperation painter = new DefaultArcSpanPainter(this);
        int quadrantSign = signX * signY;
        while (dx < dy) {
            int rowY = centerY + signY * y;
            int startNumerator = signY * y * startX;
            int endNumerator = signY * y * endX;
            // Each row is painted when the pixel's side of the start and end lines matches the
            // direction given by counterClockwise and oneSided.
            boolean beforeStart = hasStart && x * quadrantSign <= y * startX / startY;
            boolean afterEnd = hasEnd && x * quadrantSign >= y * endX / endY;
            int startOffset = startY == 0 ? 0 : startNumerator / startY;
            int endOffset = endY == 0 ? 0 : endNumerator / endY;
            if ((beforeStart != afterEnd) == (counterClockwise || oneSided)) {
                painter.paint(this, j, centerX, startOffset, endOffset, centerX + x * signX, rowY, afterEnd,
                        beforeStart, quadrantSign < 0, mode, clip, phase);
            }
            // Fill mode also fills between the start and end lines on the row. A one-sided cut
            // fills from the centre column instead (offset 0).
            if ((mode & 1) != 0) {
                boolean fill = false;
                if (hasStart && hasEnd && !counterClockwise) {
                    fill = true;
                } else {
                    if (hasEnd && quadrantSign < 0) {
                        fill = true;
                        startOffset = 0;
                    }
                    if (hasStart && quadrantSign > 0) {
                        fill = true;
                        endOffset = 0;
                    }
                }
                if (fill && signX * endOffset <= x && signX * startOffset < x) {
                    fillSpanWithColor(j, offscreen, centerX + endOffset, centerX + startOffset, rowY, nativeColor,
                            clip);
                }
            }
            if (decision > 0L) {
                y--;
                dy -= twoRx2;
                decision -= dy;
            }
            x++;
            dx += twoRy2;
            decision += ry2 + dx;
        }
        long decision2 = decision + (3L * (rx2 - ry2) / 2L - (dx + dy) >> 1);
        while (y >= 0) {
            int rowY = centerY + signY * y;
            int startNumerator = signY * y * startX;
            int endNumerator = signY * y * endX;
            boolean beforeStart = hasStart && y * quadrantSign > startY * signX;
            boolean afterEnd = hasEnd && y * quadrantSign < endY * signX;
            int startOffset = startY == 0 ? 0 : startNumerator / startY;
            int endOffset = endY == 0 ? 0 : endNumerator / endY;
            if ((beforeStart != afterEnd) == (counterClockwise || oneSided)) {
                painter.paint(this, j, centerX, startOffset, endOffset, centerX + x * signX, rowY, afterEnd,
                        beforeStart, quadrantSign < 0, mode, clip, phase);
            }
            if ((mode & 1) != 0) {
                boolean fill = false;
                if (hasStart && hasEnd && !counterClockwise) {
                    fill = true;
                } else {
                    if (hasEnd && quadrantSign < 0) {
                        fill = true;
                        startOffset = 0;
                    }
                    if (hasStart && quadrantSign > 0) {
                        fill = true;
                        endOffset = 0;
                    }
                }
                if (fill && signX * endOffset <= x && signX * startOffset <= x) {
                    fillSpanWithColor(j, offscreen, centerX + endOffset, centerX + startOffset, rowY, nativeColor,
                            clip);
                }
            }
            if (decision2 < 0L) {
                x++;
                dx += twoRy2;
                decision2 += dx;
            }
            y--;
            dy -= twoRx2;
            decision2 += rx2 - dy;
        }
    }

    /**
     * Draws one quadrant of an ellipse with the midpoint algorithm; the signs
     * of the radii select the quadrant.
     */
    private void drawEllipseOp(int layer, int centerX, int centerY, int radiusX, int radiusY, int mode,
            boolean clip) {
        // Region 1 steps x while the slope is shallower than 1 (dx < dy), and region 2 steps y
        // until it passes 0. signX and signY mirror both walks into the quadrant given by the
        // radius signs.
        int x = 0;
        int y = radiusY;
        long rx2 = radiusX * radiusX;
        long twoRx2 = 2L * rx2;
        long ry2 = radiusY * radiusY;
        long twoRy2 = 2L * ry2;
        int signX = radiusX > 0 ? 1 : -1;
        int signY = radiusY > 0 ? 1 : -1;
        long decision = ry2 - rx2 * radiusY * signY + (rx2 >> 2);
        long dx = 0L;
        long dy = twoRx2 * radiusY * signY;
        Viewport j = offscreens[layer];
        int phase = 0;
        LayerOperation painter = new LayerDrawOperation(this);
        while (dx < dy) {
            painter.paint(this, j, centerX + x, centerX, centerY + y, mode, clip, phase);
            if (decision > 0L) {
                y -= signY;
                dy -= twoRx2;
                decision -= dy;
            }
            x += signX;
            dx += twoRy2;
            decision += ry2 + dx;
        }
        // The region 2 decision starts from the region 1 value, moved to the midpoint between
        // rows.
        long decision2 = decision + (3L * (rx2 - ry2) / 2L - (dx + dy) >> 1);
        while (signY * y >= 0) {
            painter.paint(this, j, centerX + x, centerX, centerY + y, mode, clip, phase);
            if (decision2 < 0L) {
                x += signX;
                dx += twoRy2;
                decision2 += dx;
            }
            y -= signY;
            dy -= twoRx2;
            decision2 += rx2 - dy;
        }
    }

    public static void drawEllipseSpan(DisplayDriver driver, Viewport j, int x1, int x2, int y, int mode,
            boolean clip, int phase) {
        int nativeColor = j.color;
        driver.fillSpanWithColor(j, j.originX, x1, x2, y, nativeColor, clip);
    }

    public static void drawEllipsePoint(DisplayDriver driver, Viewport j, int x, int centerX, int y, int mode,
            boolean clip, int phase) {
        int nativeColor = j.color;
        int offscreen = j.originX;
        int visible;
        // Dotted mode uses the same two-on, two-off mask as straight lines; phase is the position
        // in that cycle.
        if ((mode & 2) != 0) {
            visible = 3 >>> phase & 1;
        } else {
            visible = 1;
        }
        if (visible != 0) {
            driver.drawPixel(j, offscreen, x, y, nativeColor, clip);
        }
    }

    public void fillSpanWithColor(Viewport j, int offscreen, int x1, int x2, int y, int nativeColor,
            boolean clip) {
        if (x1 > x2) {
            int swap = x2;
            x2 = x1;
            x1 = swap;
        }
        if (clip) {
            if (y < j.offsetY || y > j.endY) {
                return;
            }
            short clipX1 = j.offsetX;
            short clipX2 = j.endX;
            if (x1 < clipX1) {
                if (x2 < clipX1) {
                    return;
                }
                x1 = clipX1;
            }
            if (x2 > clipX2) {
                if (x1 > clipX2) {
                    return;
                }
                x2 = clipX2;
            }
        }
        if (canUseNativeFill(j)) {
            nativeDisplay.fillRectNative(offscreen, x1, y, x2, y, nativeColor);
        } else {
            for (; x1 <= x2; x1++) {
                this.drawPixelNative(j, offscreen, x1, y, nativeColor);
            }
        }
    }

    /**
     * Fills an elliptical arc quadrant by quadrant, marking the touched rows
     * as dirty.
     */
    private void drawArcSegments(int layer, int centerX, int centerY, int radiusX, int radiusY, int angle1,
            int angle2, int mode, boolean clip) {
        // Arc end points relative to the centre. y is negated because screen rows grow downward.
        // Example: 90 degrees with radiusY 20 gives p1Y -20, above the centre.
        double startRadians = angle1 * 3.141592653589793 / 180.0;
        double endRadians = angle2 * 3.141592653589793 / 180.0;
        int p1X = (int) (Math.cos(startRadians) * radiusX);
        int p2X = (int) (Math.cos(endRadians) * radiusX);
        int p1Y = (int) (-Math.sin(startRadians) * radiusY);
        int p2Y = (int) (-Math.sin(endRadians) * radiusY);
        Viewport j = offscreens[layer];
        // Per-pixel clipping is requested only when the quadrant's bounding box reaches past the
        // clip.
        boolean clip1 = clip && (j.offsetX > centerX || j.endX <= centerX + radiusX || j.offsetY > centerY
                || j.endY <= centerY + radiusY);
        short lowerTop = (short) BitUtil.max(centerY, j.offsetY);
        short lowerBottom = (short) BitUtil.min(centerY + radiusY, j.endY);
        // A quadrant holding an arc end is drawn partially. Otherwise it is drawn whole when the
        // angle range covers it, or skipped.
        if (p1X > 0 && p1Y > 0 || p2X > 0 && p2Y > 0) {
            this.drawEllipseQuadrant(layer, centerX, centerY, radiusX, radiusY, p1X, p1Y, p2X, p2Y,
                    angle1 - angle2 < 0, mode, clip1);
            this.updateDirtyRows(j, lowerTop, lowerBottom);
        } else if (angle2 <= 315 && angle1 <= angle2) {
            this.drawEllipseOp(layer, centerX, centerY, radiusX, radiusY, mode, clip1);
            this.updateDirtyRows(j, lowerTop, lowerBottom);
        }

        boolean clip2 = clip && (j.offsetX > centerX - radiusX || j.endX <= centerX || j.offsetY > centerY
                || j.endY <= centerY + radiusY);
        if (p1X < 0 && p1Y > 0 || p2X < 0 && p2Y > 0) {
            this.drawEllipseQuadrant(layer, centerX, centerY, -radiusX, radiusY, p1X, p1Y, p2X, p2Y,
                    angle1 - angle2 < 0, mode, clip2);
            this.updateDirtyRows(j, lowerTop, lowerBottom);
        } else if (angle2 < 225 && angle1 <= angle2 || angle1 > 225 && (angle2 < 225 || angle2 >= angle1)) {
            this.drawEllipseOp(layer, centerX, centerY, -radiusX, radiusY, mode, clip2);
            this.updateDirtyRows(j, lowerTop, lowerBottom);
        }

        boolean clip3 = clip && (j.offsetX > centerX || j.endX <= centerX + radiusX
                || j.offsetY > centerY - radiusY || j.endY <= centerY);
        short upperTop = (short) BitUtil.max(centerY - radiusY, j.offsetY);
        short upperBottom = (short) BitUtil.min(centerY, j.endY);
        if (p1X > 0 && p1Y < 0 || p2X > 0 && p2Y < 0) {
            this.drawEllipseQuadrant(layer, centerX, centerY, radiusX, -radiusY, p1X, p1Y, p2X, p2Y,
                    angle1 - angle2 < 0, mode, clip3);
            this.updateDirtyRows(j, upperTop, upperBottom);
        } else if (angle1 >= 45 && (angle2 >= angle1 || angle2 <= 45) || angle1 == angle2 && angle1 == 0) {
            this.drawEllipseOp(layer, centerX, centerY, radiusX, -radiusY, mode, clip3);
            this.updateDirtyRows(j, upperTop, upperBottom);
        }

        boolean clip4 = clip && (j.offsetX > centerX - radiusX || j.endX <= centerX
                || j.offsetY > centerY - radiusY || j.endY <= centerY);
        if (p1X < 0 && p1Y < 0 || p2X < 0 && p2Y < 0) {
            this.drawEllipseQuadrant(layer, centerX, centerY, -radiusX, -radiusY, p1X, p1Y, p2X, p2Y,
                    angle1 - angle2 < 0, mode, clip4);
            this.updateDirtyRows(j, upperTop, upperBottom);
        } else if (angle2 < 135 && angle1 <= angle2 || angle1 > 135 && (angle2 < 135 || angle2 >= angle1)) {
            this.drawEllipseOp(layer, centerX, centerY, -radiusX, -radiusY, mode, clip4);
            this.updateDirtyRows(j, upperTop, upperBottom);
        }
    }

    protected final int adjustStep(int x2, int x1, int steeper) {
        // Extends delta by one unit of 1 << steeper in its own direction, giving an inclusive
        // count. Example: steeper 0 turns delta 5 into 6 and -5 into -6, while 0 stays 0.
        int delta = x2 - x1;
        int adjust = 0;

        if (delta < 0) {
            adjust = -1 << steeper;
        } else if (delta > 0) {
            adjust = 1 << steeper;
        }

        return delta + adjust;
    }

    private int findFlyingImage(int layer) {
        // Searches by extentX from the end of the table; returns -1 when there is no match.
        PenState[] states = this.flyingImages;
        int x = states.length;

        while (--x >= 0) {
            PenState state = states[x];
            if (state != null && state.extentX == layer) {
                return x;
            }
        }
        return -1;
    }

    private void drawLineNormalized(int layer, int x1, int y1, int x2, int y2, int mode, boolean flag) {
        // Endpoints are ordered so that y1 <= y2 before drawing.
        if (y1 > y2) {
            int swapX = x1;
            int swapY = y1;
            x1 = x2;
            y1 = y2;
            x2 = swapX;
            y2 = swapY;
        }
        if (offscreens[layer].isHidden()) {
            layerTable.drawLine(layer, x1, y1, x2, y2, mode, flag);
        } else {
            getLayerTable().drawLine(layer, x1, y1, x2, y2, mode, flag);
        }
    }

    private int allocateOffscreenSlot() {
        // The new Viewport is built before the search, so a refused allocation discards it. The
        // first null slot is reused.
        Viewport j = this.createOffscreen();
        Viewport[] offscreens = this.offscreens;
        int length = offscreens.length;
        int x = -1;

        while (++x < length) {
            if (offscreens[x] == null) {
                offscreens[x] = j;
                return x;
            }
        }

        int maxOffscreens = nativeDisplay.getMaxOffscreens();
        // With a limit set, the table already has maxOffscreens + 1 slots from initialization, so
        // this test always holds and -5 is returned instead of growing.
        if (maxOffscreens != -1 && length + 1 >= maxOffscreens) {
            return -5;
        }
        // Without a limit the table doubles. Example: 4 slots become 8 and the new Viewport takes
        // index 4.
        System.arraycopy(offscreens, 0, this.offscreens = new Viewport[length << 1], 0, length);
        this.offscreens[length] = j;
        return length;
    }

    private void releaseOffscreen(int id) {
        this.offscreens[id].prepare();
        this.offscreens[id] = null;
    }

    private void waitForFlush() {
        // Waits at most once per flush request; the flag is cleared after the wait.
        if (BitUtil.hasFlag(this.flags2, FLAG_FLUSH_PENDING)) {
            this.nativeDisplay.waitFlush();
            this.flags2 = BitUtil.clearFlag(this.flags2, FLAG_FLUSH_PENDING);
        }
    }

    private com.fenreren.display.drawing.BasicDrawCommands getLayerTable() {
        com.fenreren.display.drawing.SoftPrimitiveDrawer.getInstance().display = this;
        return getDefaultLayerTable();
    }

    public static com.fenreren.display.drawing.BasicDrawCommands getDefaultLayerTable() {
        return DrawerFactory.getInstance();
    }

}
