/*
 * Renders shapes, text, pixel buffers and deformed images into native offscreens through a
 * DisplayBackend, keeping each layer's clip, colour, brush and dirty-row band in a Viewport.
 * Public calls wait for any pending native flush, then dispatch to the brush ShapeRenderer, the
 * shared draw commands, a backend fill or copy, or a pixel loop in this class. Draws made here
 * mark the rows they touch, and flushLayer sends that band to the screen and sets a pending flag
 * that the next draw waits on. initialize must succeed before any layer call, because it creates
 * the offscreen and flying-image tables. Protected hooks such as canUseNativeFill, selectMode,
 * copyType and drawTile let subclasses swap native paths for per-pixel ones.
 */
package com.pelreRix.selroTra;

import selroTra.selroTra.ByteSource;
import com.pelreRix.selroTra.bosStackG.PolygonFiller;

/**
 * Draws into a table of offscreens indexed by layer number, slot 0 being the display. It also
 * keeps a packed list of flying images, which are taken off a layer before a draw and put back
 * after it. Viewport clip edges clipLeft..clipRight and clipTop..clipBottom are inclusive, width
 * and height give the size, and offscreenId is the native offscreen id.
 */
public class DisplayDriver extends BaseDrawer {

    /**
     * Reported by getLayerCount as the number of screens, whatever the size of the offscreen
     * table.
     */
    public static final int SCREEN_COUNT = 1;

    /**
     * Results of selectMode.
     */
    public static final int DRAW_MODE_PIXEL = 0;

    /**
     * copyRegion reads the source pixel natively and writes it through the clip-checking
     * drawPixel.
     */
    public static final int DRAW_MODE_NATIVE = 1;

    /**
     * copyRegion writes nothing in this mode; selectMode as written here never returns it, so only
     * an overriding selectMode can produce it.
     */
    public static final int DRAW_MODE_NONE = 2;

    /**
     * Default result of copyType; copyPixel in this class passes no copy type to the backend, so
     * the value matters only to overrides.
     */
    public static final int BLEND_OPAQUE = 1;

    /**
     * Bits of driverFlags.
     */
    public static final int FLAG_INITIALIZED = 1;

    /**
     * Set after flushScreen or layersFlush reach the backend; waitForFlush then blocks in
     * waitFlush once and clears it before the next pixel access.
     */
    public static final int FLAG_FLUSH_PENDING = 2;

    /**
     * Set while setLocked has an outer lock open; while set, hideFlyingImages does nothing and
     * redrawFlyingImages without flush leaves the images off.
     */
    public static final int FLAG_LOCKED = 4;

    /**
     * Set only when prepareFlushMode(true) is accepted by the backend; it enables setLayer,
     * setLayerBackgroundColor and layersFlush and stops flushLayer from issuing flushScreen.
     */
    public static final int FLAG_LAYERS = 8;

    /**
     * Backend that owns the native offscreens; every native draw, read, flush and query made in
     * this class goes through it.
     */
    public com.pelreRix.selroTra.bosStackF.DisplayBackend nativeDisplay;

    public int displayIndex;

    /**
     * Indexed by layer number, with a null entry marking a free slot. It stays null until
     * initialize runs, and allocateOffscreenSlot may replace it with a larger array, so no caller
     * should keep its own reference across an allocation.
     */
    public Viewport[] offscreens;

    private int scratchLeft;

    /**
     * Holds the FLAG_* bits and is read and written only through BitUtil helpers.
     */
    public byte driverFlags;

    /**
     * Used entries sit at indices 0 upward with nulls only after them; the draw and restore loops
     * in setFlyingImagesHidden depend on that packing.
     */
    private PenState[] flyingImages;

    /**
     * Counts setLocked(true) calls minus setLocked(false) calls across all layers; only the step
     * from 0 to 1 and back from 1 to 0 changes anything.
     */
    public int nestingDepth;

    /**
     * Draws shapes for layers whose Viewport has a brush; it is built once with this driver and
     * shared by all layers.
     */
    public com.pelreRix.selroTra.bosStackC.ShapeRenderer shapeRenderer;

    /**
     * The tables are left null here; nothing may draw into or query a layer until initialize has
     * succeeded.
     */
    public DisplayDriver(int displayIndex, com.pelreRix.selroTra.bosStackF.DisplayBackend nativeDisplay) {
        super();
        this.displayIndex = displayIndex;
        this.nativeDisplay = nativeDisplay;
        this.shapeRenderer = new com.pelreRix.selroTra.bosStackC.ShapeRenderer(this);
    }

    public com.pelreRix.selroTra.bosStackF.DisplayBackend getNativeDisplay() {
        return this.nativeDisplay;
    }

    /**
     * Runs the base initialize, then the backend's, then sizes both tables from backend limits and
     * sets up slot 0 for the LCD. Returns false when already initialized or when the backend
     * refuses; in the second case FLAG_INITIALIZED stays clear, so a later call starts over, base
     * initialize included.
     */
    @Override
    public boolean initialize(int index) {
        if (BitUtil.hasFlag(this.driverFlags, FLAG_INITIALIZED)) {
            return false;
        } else {
            super.initialize(index);
        }
        if (!this.nativeDisplay.initialize()) {
            return false;
        }
        int displayOffscreenId = nativeDisplay.getOffscreenId();
        int lcdWidth = nativeDisplay.getLcdWidth(false);
        int lcdHeight = nativeDisplay.getLcdHeight(false);
        // Sizes the ImageDecoder singleton from the backend's font file limit before any text can
        // be drawn.
        com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().setCapacity(nativeDisplay.getMaxFontFiles());
        {
            int maxOffscreens = nativeDisplay.getMaxOffscreens();
            int maxFlyingImages = nativeDisplay.getMaxFlyingImages();
            // A limit of -1 from the backend leaves room only for the display slot, and
            // allocateOffscreenSlot grows the table later. Example: a limit of 4 gives 5 slots,
            // the display plus four offscreens.
            int offscreenSlots = (maxOffscreens == -1) ? 1 : 1 + maxOffscreens;
            // A limit of -1 gives an empty flying-image table, which openFlyingImage then extends
            // one entry at a time with no upper bound.
            int flyingImageSlots = (maxFlyingImages == -1) ? 0 : maxFlyingImages;
            this.offscreens = new Viewport[offscreenSlots];
            this.flyingImages = new PenState[flyingImageSlots];
            // createOffscreen is the same hook allocateOffscreenSlot uses, so an overriding
            // subclass gets its own Viewport type for the display slot too.
            Viewport display = createOffscreen();
            this.offscreens[0] = display;
            // The display slot is bound to the backend's display offscreen id at the LCD size read
            // above.
            display.setDisplayRectangle(displayOffscreenId, lcdWidth, lcdHeight);
        }
        this.driverFlags = BitUtil.setFlag(this.driverFlags, FLAG_INITIALIZED);
        // Locked and layers modes start off after every successful initialize, whatever they were
        // before.
        this.driverFlags = BitUtil.clearFlag(this.driverFlags, FLAG_LOCKED);
        this.driverFlags = BitUtil.clearFlag(this.driverFlags, FLAG_LAYERS);
        return true;
    }

    /**
     * Returns the slot's Viewport as is: null for a free slot, and an array bounds exception for a
     * layer beyond the table.
     */
    @Override
    public com.fenreren.selroTra.Sized getOffscreen(int layer) {
        return this.offscreens[layer];
    }

    /**
     * Every non-null slot, not only slot 0, is passed the LCD size through updateRectangle; the
     * backend is told to resize only afterwards.
     */
    public void resizeScreen() {
        int width = this.nativeDisplay.getLcdWidth(false);
        int height = this.nativeDisplay.getLcdHeight(false);
        Viewport[] offscreens = this.offscreens;
        for (int i = offscreens.length; --i >= 0;) {
            if (offscreens[i] != null) {
                offscreens[i].updateRectangle(width, height);
            }
        }
        this.nativeDisplay.resize();
    }

    /**
     * Calls release on every Viewport and reset on every flying image but leaves them in their
     * tables, so the entries stay non-null until closeOffscreen or closeFlyingImage clears them.
     */
    @Override
    public void open() {
        super.open();
        Viewport[] offscreens = this.offscreens;
        if (offscreens != null) {
            for (int i = offscreens.length; --i >= 0;) {
                Viewport viewport = offscreens[i];
                if (viewport != null) {
                    viewport.release();
                }
            }
        }
        PenState[] flyingImages = this.flyingImages;
        if (flyingImages != null) {
            for (int i = flyingImages.length; --i >= 0;) {
                PenState image = flyingImages[i];
                if (image != null) {
                    image.reset();
                }
            }
        }
    }

    @Override
    public int getLayerCount() {
        return SCREEN_COUNT;
    }

    @Override
    public int getNumberOfAlphaLevels(int layer) {
        // No alpha levels are reported for any layer.
        return 0;
    }

    @Override
    public int getNumberOfColors(int layer) {
        int numberOfColors = nativeDisplay.getNumberOfColors();
        // 16777216 is 2 to the 24th, the number of distinct 24-bit RGB values; larger backend
        // counts are capped to it.
        int maxColors = 16777216;
        return numberOfColors < maxColors ? numberOfColors : maxColors;
    }

    @Override
    public boolean isDoubleBuffered(int layer) {
        return nativeDisplay.isDoubleBuffered();
    }

    @Override
    public boolean hasBacklight(int layer) {
        return nativeDisplay.hasBacklight();
    }

    @Override
    public void flushScreen(int layer) {
        // Linked layers go through flushWithFlyingImages, so the flying images are part of the
        // flushed rows; other layers are flushed directly.
        if (BitUtil.hasFlag(offscreens[layer].stateFlags, Viewport.FLAG_LINKED)) {
            this.flushWithFlyingImages(layer, true);
        } else {
            this.flushLayer(layer);
        }
    }

    /**
     * Returns the new slot from duplicateOffscreen, or NO_FREE_SLOT when the table cannot grow.
     */
    @Override
    public int linkOffscreen(int layer, boolean deferFlush) {
        return duplicateOffscreen(layer, deferFlush);
    }

    /**
     * The layer argument is not used; the new slot is chosen by allocateOffscreenSlot.
     */
    @Override
    public int openOffscreen(int layer, int width, int height, boolean hasAlpha) {
        return openOffscreenWithSize(width, height, hasAlpha);
    }

    /**
     * Returns the image content address for slots loaded with returnContentOnClose, otherwise 0.
     */
    @Override
    public int freeOffscreen(int layer) {
        return closeOffscreen(layer);
    }

    /**
     * Only the backend is closed; the Viewport and flying-image tables are kept as they are.
     */
    @Override
    public void close() {
        this.nativeDisplay.close();
    }

    @Override
    public void setContrast(int layer, int contrast) {
        this.nativeDisplay.setContrast(contrast);
    }

    @Override
    public int getContrast(int layer) {
        return this.nativeDisplay.getContrast();
    }

    /**
     * Passed straight to the backend for the given bits per pixel; no layer is involved.
     */
    public byte getFontAlphaAdjustment(int bpp) {
        return this.nativeDisplay.getFontAlphaAdjustment(bpp);
    }

    @Override
    public void setBacklight(int layer, int backlight) {
        this.nativeDisplay.setBacklight(backlight);
    }

    @Override
    public int getBacklight(int layer) {
        return this.nativeDisplay.getBacklight();
    }

    @Override
    public void backlightOn(int layer, boolean on) {
        this.nativeDisplay.backlightOn(on);
    }

    @Override
    public int getNbBitsPerPixel(int layer) {
        return this.nativeDisplay.getNbBitsPerPixel();
    }

    @Override
    public boolean isColor(int layer) {
        return nativeDisplay.isColor();
    }

    @Override
    public int getHeight(int layer) {
        // Slot 0 asks the backend for the LCD height with the argument true, while other layers
        // use their stored Viewport height; initialize itself reads the size with false.
        if (layer == 0) {
            return this.nativeDisplay.getLcdHeight(true);
        }
        return this.getOffscreenHeight(layer);
    }

    @Override
    public int getWidth(int layer) {
        // Same split as getHeight: the backend's value for slot 0, the stored Viewport width for
        // every other layer.
        if (layer == 0) {
            return this.nativeDisplay.getLcdWidth(true);
        }
        return this.getOffscreenWidth(layer);
    }

    /**
     * filterMode selects a colour filter for the layer's offscreen. A filterMode of 0 clears the
     * filter and stores color as the colour. A filterMode of -1 reuses the filter already stored
     * natively, or stores color unchanged when that filter is empty. Any other value is stored
     * with filterOperand as its operand colour and then applied.
     */
    @Override
    public void setAvailableColor(int layer, int color, int filterOperand, int filterMode) {
        com.pelreRix.selroTra.bosStackF.DisplayBackend nd = this.nativeDisplay;
        // The filter belongs to the layer's native offscreen id; reading it back below uses
        // getFilter with false for the mode and true for the operand.
        int id = offscreens[layer].offscreenId;
        if (filterMode == 0) {
            // Mode 0 is still sent to the backend together with the given operand, and color is
            // then stored unfiltered.
            nd.setFilter(id, filterOperand, filterMode);
            this.setColor(layer, color);
            return;
        }
        if (filterMode == -1) {
            // Example of reuse: a mode read back as 3 makes the OR case below combine color with
            // the operand read back by the second call.
            filterMode = nd.getFilter(id, false);
            if (filterMode == 0) {
                this.setColor(layer, color);
                return;
            }
            filterOperand = nd.getFilter(id, true);
        } else {
            nd.setFilter(id, filterOperand, filterMode);
        }
        // The top byte of color is kept apart and put back unchanged; only the low 24 colour bits
        // are filtered.
        int alphaBits = color & ALPHA_MASK;
        int rgb = color & 0xffffff;
        // bit 0x10 negates the colour before the operation, bit 0x20 after it
        int negate = filterMode & 0x30;
        if ((negate & 0x10) == 16) {
            // Negating with XOR also sets the top eight bits; the final mask with 0xffffff drops
            // them before alphaBits is put back.
            rgb ^= 0xffffffff;
        }
        // Low 4 bits: 1 adds and 2 subtracts per channel with saturation, 3 ORs, 4 ANDs and 5 XORs
        // with filterOperand. Any other value leaves the colour as is.
        int operation = filterMode & 0xf;
        switch (operation) {
            case 1:
            case 2:
                {
                    // Channels are masked in place rather than shifted down, so each sum or
                    // difference stays in its own byte range and the caps are 0xff0000, 0xff00 and
                    // 0xff. Example with mode 0x11, color 0xFF102030 and operand 0x202020:
                    // negation gives 0xEFDFCF, then red caps at 0xFF0000, green reaches 0xFF00 and
                    // blue becomes 0xEF, so 0xFFFFEF is combined with alphaBits.
                    int r0 = rgb & 0xff0000;
                    int g0 = rgb & 0xff00;
                    int b0 = rgb & 0xff;
                    int r1 = filterOperand & 0xff0000;
                    int g1 = filterOperand & 0xff00;
                    int b1 = filterOperand & 0xff;
                    int r;
                    int g;
                    int b;
                    if (operation == 2) {
                        // Subtraction clamps each channel at zero instead of borrowing from the
                        // channel above.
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
                    rgb = r | g | b;
                    break;
                }
            case 3:
                // OR, AND and XOR work on all 24 bits at once, and filterOperand's top byte can
                // reach rgb here; the final mask removes it.
                rgb |= filterOperand;
                break;
            case 4:
                rgb &= filterOperand;
                break;
            case 5:
                rgb ^= filterOperand;
                break;
            default:
                break;
        }
        if ((negate & 0x20) == 32) {
            rgb ^= 0xffffffff;
        }
        this.setColor(layer, rgb & 0xffffff | alphaBits);
    }

    @Override
    public void setBackgroundColor(int layer, int color, boolean enabled) {
        this.storeBackgroundColor(layer, color, enabled);
    }

    @Override
    public void setBrush(int layer, int fontId, char character) {
        this.storeBrush(layer, fontId, character);
    }

    @Override
    public void setClipRect(int layer, int x, int y, int width, int height) {
        this.setClipRectangle(layer, x, y, width, height);
    }

    @Override
    public void setEllipsis(int layer, boolean ellipsis) {
        // Only the FLAG_ELLIPSIS bit changes; nothing is redrawn.
        offscreens[layer].stateFlags = BitUtil.withFlag(offscreens[layer].stateFlags, Viewport.FLAG_ELLIPSIS, ellipsis);
    }

    @Override
    public int readPixel(int layer, int x, int y) {
        // The flying images are lifted first so the value read is the layer content beneath them,
        // then redrawn without a flush.
        Viewport viewport = offscreens[layer];
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        if (linked) {
            this.hideFlyingImages(layer);
        }
        // clip is false here, so no clip test is made and any coordinate goes to the backend.
        int pixel = this.readPixelChecked(viewport, viewport.offscreenId, x, y, false);
        if (linked) {
            this.redrawFlyingImages(layer, false);
        }
        return pixel;
    }

    @Override
    public void getARGB(int layer, ByteSource bytes, int offset, int scanLength, int x, int y, int width, int height) {
        // offset counts 32-bit values, hence the shift by 2 to get bytes. delta is the bytes
        // skipped after each row, parsed as (scanLength - width) << 2 because minus binds tighter
        // than shift. Example: scanLength 10 and width 4 skip 24 bytes, six unused values, per
        // row.
        int bufferPtr = bytes.getAddress() + (offset << 2);
        int delta = scanLength - width << 2;
        int startX = x;
        int endX = width + x;
        int endY = height + y;
        Viewport viewport = offscreens[layer];
        int offscreen = viewport.offscreenId;
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        if (linked) {
            this.hideFlyingImages(layer);
        }
        // Pixels are read with includeAlpha true and no clip test; x is reset to startX at the end
        // of each row while y advances.
        for (; y < endY; y++) {
            for (; x < endX; x++) {
                bytes.writeInt(bufferPtr, this.readPixel(viewport, offscreen, x, y, true));
                bufferPtr += 4;
            }
            x = startX;
            bufferPtr += delta;
        }
        if (linked) {
            this.redrawFlyingImages(layer, false);
        }
    }

    @Override
    public void drawPixel(int layer, int x, int y, boolean clip) {
        // Every draw below follows one pattern. FLAG_AUTO_FLUSH and FLAG_LINKED of the layer state
        // are read first, and a pending native flush is waited for before any pixel is touched. If
        // FLAG_LINKED is set, the flying images are taken off the layer before drawing and put
        // back after, and the layer is also flushed when FLAG_AUTO_FLUSH is set.
        Viewport viewport = this.offscreens[layer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        // Waiting comes before hiding the images, since hiding already writes pixels into the
        // layer.
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(layer);
        }
        // Layers with a brush set (hasBrush) draw through this driver's own ShapeRenderer; others
        // draw directly or through the shared default draw commands.
        if (viewport.hasBrush()) {
            shapeRenderer.drawPoint(layer, x, y, clip);
        } else {
            // drawPixelClipped marks the row dirty itself, and only when the pixel lies inside the
            // clip or clip is false.
            this.drawPixelClipped(layer, x, y, viewport.color, clip);
        }
        if (linked) {
            this.redrawFlyingImages(layer, flush);
        }
    }

    @Override
    public void drawLine(int layer, int x1, int y1, int x2, int y2, int mode, boolean clip) {
        Viewport viewport = offscreens[layer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(layer);
        }
        if (viewport.hasBrush()) {
            shapeRenderer.drawLine(layer, x1, y1, x2, y2, mode, clip);
        } else {
            getDrawCommands().drawLine(layer, x1, y1, x2, y2, mode, clip);
        }
        if (linked) {
            this.redrawFlyingImages(layer, flush);
        }
    }

    @Override
    public void drawHLine(int layer, int x1, int x2, int y, int mode, boolean clip) {
        Viewport viewport = offscreens[layer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(layer);
        }
        if (viewport.hasBrush()) {
            shapeRenderer.drawHorizontalLine(layer, x1, x2, y, mode, clip);
        } else {
            // markDirty true: this call marks the row here, unlike the outline helpers, which pass
            // false and leave marking to their callers.
            this.drawHorizontalLine(layer, x1, x2, y, mode, clip, true);
        }
        if (linked) {
            this.redrawFlyingImages(layer, flush);
        }
    }

    @Override
    public void drawVLine(int layer, int x, int y1, int y2, int mode, boolean clip) {
        Viewport viewport = offscreens[layer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(layer);
        }
        if (viewport.hasBrush()) {
            shapeRenderer.drawVerticalLine(layer, x, y1, y2, mode, clip);
        } else {
            // drawVerticalLine always writes pixel by pixel; it has no native fill path, unlike
            // drawHorizontalLine.
            this.drawVerticalLine(layer, x, y1, y2, mode, clip, true);
        }
        if (linked) {
            this.redrawFlyingImages(layer, flush);
        }
    }

    @Override
    public void drawRect(int layer, int left, int top, int width, int height, int mode, boolean clip) {
        Viewport viewport = offscreens[layer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(layer);
        }
        // Mode bit 0 selects a fill, which wins over any brush; bit 1, tested below and in the
        // line helpers, selects a dotted outline.
        if ((mode & 1) == 1) {
            this.drawRectangleFilled(layer, left, top, width, height, clip);
        } else if (viewport.hasBrush()) {
            shapeRenderer.drawRectangle(layer, left, top, width, height, mode, clip);
        } else {
            // right and bottom lie one past the filled extent: the outline spans left..left+width
            // and top..top+height inclusive, one column and one row more than drawRectangleFilled
            // covers for the same arguments.
            int right = left + width;
            int bottom = top + height;
            // The native outline is used only for solid lines lying wholly inside the clip, or
            // when clip is false; a dotted or partly clipped outline, or one on a Viewport without
            // native fills, is drawn line by line.
            if (canUseNativeFill(viewport) && (mode & 2) != 2
                    && (!clip || left >= viewport.clipLeft && top >= viewport.clipTop && right <= viewport.clipRight && bottom <= viewport.clipBottom)) {
                // The backend draws this outline itself, so its rows are marked dirty here
                // directly, without trimming them to the clip band.
                this.updateDirtyRows(viewport, top, bottom);
                nativeDisplay.drawRectNative(viewport.offscreenId, left, top, right, bottom, viewport.color);
            } else if (isRowRangeVisible(viewport, top, bottom)) {
                this.drawRectangleOutline(layer, left, top, width, height, mode, clip);
            }
        }
        if (linked) {
            this.redrawFlyingImages(layer, flush);
        }
    }

    @Override
    public void drawArc(int layer, int x, int y, int width, int height, int startAngle, int arcAngle, int mode,
            boolean clip) {
        Viewport viewport = offscreens[layer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(layer);
        }
        // The outline is drawn pixel by pixel, so the box's rows are marked dirty here.
        this.updateDirtyRows(viewport, y, y + height);
        // The bounding box becomes a centre and radii, and an odd size loses its last pixel.
        // Example: width 9 gives radiusX 4 and a centre at x + 4.
        int radiusX = width >> 1;
        int radiusY = height >> 1;
        int upper;
        int lower;
        // The two ends are sorted so upper is the larger, then reduced into 0..359, adding 360
        // because Java's % keeps the dividend's sign. Example: start 30 and arc -60 give upper 30
        // and lower -30, so angle1 30 and angle2 330; start 300 and arc 120 give angle1 60 and
        // angle2 300.
        if (arcAngle > 0) {
            upper = startAngle + arcAngle;
            lower = startAngle;
        } else {
            upper = startAngle;
            lower = startAngle + arcAngle;
        }
        int angle1 = upper % 360;
        int angle2 = lower % 360;
        if (angle1 < 0) {
            angle1 += 360;
        }
        if (angle2 < 0) {
            angle2 += 360;
        }
        if ((mode & 1) == 1) {
            // fillArc receives the centre and radii with angle1, the upper end, first.
            fillArc(layer, x + radiusX, y + radiusY, radiusX, radiusY, angle1, angle2, mode, clip);
        } else if (viewport.hasBrush()) {
            shapeRenderer.drawArc(layer, x + radiusX, y + radiusY, radiusX, radiusY, angle1, angle2, mode, clip);
        } else {
            getDrawCommands().drawArc(layer, x + radiusX, y + radiusY, radiusX, radiusY, angle1, angle2, mode, clip);
        }
        if (linked) {
            this.redrawFlyingImages(layer, flush);
        }
    }

    @Override
    public void drawCircle(int layer, int x, int y, int diameter, int mode, boolean clip) {
        Viewport viewport = offscreens[layer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(layer);
        }
        // Rows y to y + diameter are marked whatever the clip and whichever draw path is chosen
        // below.
        this.updateDirtyRows(viewport, y, y + diameter);
        int radius = diameter >> 1;
        if ((mode & 1) == 1) {
            this.fillCircle(layer, x + radius, y + radius, radius, clip);
        } else if (viewport.hasBrush()) {
            shapeRenderer.drawCircle(layer, x + radius, y + radius, radius, mode, clip);
        } else {
            getDrawCommands().drawCircle(layer, x + radius, y + radius, radius, mode, clip);
        }
        if (linked) {
            this.redrawFlyingImages(layer, flush);
        }
    }

    @Override
    public void drawEllipse(int layer, int x, int y, int width, int height, int mode, boolean clip) {
        Viewport viewport = offscreens[layer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        // Rows wholly outside the clip end the call before the flying images are touched; the
        // visible part of the band is marked dirty as a side effect.
        if (!isRowRangeVisible(viewport, y, y + height)) {
            return;
        }
        if (linked) {
            this.hideFlyingImages(layer);
        }
        int radiusX = width >> 1;
        int radiusY = height >> 1;
        int centerX = x + radiusX;
        int centerY = y + radiusY;
        if ((mode & 1) == 1) {
            // The four calls differ only in the signs of the radii, each sign pair choosing which
            // quadrant around the centre is filled.
            this.fillEllipseQuadrant(layer, centerX, centerY, radiusX, radiusY, mode, clip);
            this.fillEllipseQuadrant(layer, centerX, centerY, radiusX, -radiusY, mode, clip);
            this.fillEllipseQuadrant(layer, centerX, centerY, -radiusX, radiusY, mode, clip);
            this.fillEllipseQuadrant(layer, centerX, centerY, -radiusX, -radiusY, mode, clip);
        } else if (viewport.hasBrush()) {
            shapeRenderer.drawEllipse(layer, centerX, centerY, radiusX, radiusY, mode, clip);
        } else {
            getDrawCommands().drawEllipse(layer, centerX, centerY, radiusX, radiusY, mode, clip);
        }
        if (linked) {
            this.redrawFlyingImages(layer, flush);
        }
    }

    @Override
    public void drawRoundRect(int layer, int x, int y, int width, int height, int arcWidth, int arcHeight, int mode,
            boolean clip) {
        Viewport viewport = this.offscreens[layer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(layer);
        }
        // A brush is used only for outlines; a filled round rectangle always goes through
        // drawRoundRectangle.
        if ((mode & 1) == 0 && viewport.hasBrush()) {
            shapeRenderer.drawRoundRect(layer, x, y, width, height, arcWidth, arcHeight, mode, clip);
        } else {
            this.drawRoundRectangle(layer, x, y, width, height, arcWidth, arcHeight, mode, clip);
        }
        if (linked) {
            this.redrawFlyingImages(layer, flush);
        }
    }

    @Override
    public void drawDeformedImage(int srcLayer, int destLayer, int[] points, boolean clip) {
        // The int array is wrapped as a ByteSource and read as eight ints by the overload below.
        this.drawDeformedImage(srcLayer, destLayer, selroTra.selroTra.selroTra.ByteAccess.wrap(points), clip);
    }

    @Override
    public void drawDeformedImage(int srcLayer, int destLayer, ByteSource points, boolean clip) {
        Viewport dst = offscreens[destLayer];
        boolean flush = BitUtil.hasFlag(dst.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(dst.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(destLayer);
        }

        // Corners are read as four x, y pairs at byte offsets 0 to 28. The tests below treat x0 ==
        // x3 as a vertical left side, x1 == x2 as a vertical right side, y0 == y1 as a horizontal
        // top and y2 == y3 as a horizontal bottom.
        int x0 = points.readInt(points.getAddress() + 0);
        int y0 = points.readInt(points.getAddress() + 4);
        int x1 = points.readInt(points.getAddress() + 8);
        int y1 = points.readInt(points.getAddress() + 12);
        int x2 = points.readInt(points.getAddress() + 16);
        int y2 = points.readInt(points.getAddress() + 20);
        int x3 = points.readInt(points.getAddress() + 24);
        int y3 = points.readInt(points.getAddress() + 28);
        boolean leftVertical = x0 == x3;
        boolean rightVertical = x1 == x2;
        boolean topHorizontal = y0 == y1;
        boolean bottomHorizontal = y2 == y3;

        // Axis-aligned rectangle: copy directly when it has the source size
        if (leftVertical && rightVertical && x0 < x1 && topHorizontal && bottomHorizontal && y0 < y2) {
            // Example: corners from x0 10 to x1 59 give width 50, so a 50-wide source of matching
            // height is copied unscaled with its top-left at x0, y0.
            int width = x1 - x0 + 1;
            int height = y3 - y0 + 1;
            // The corners are both included, as in the scaled copy. Only an exact match with the
            // source size copies directly; anything else is scaled.
            if (width == this.getOffscreenWidth(srcLayer) && height == this.getOffscreenHeight(srcLayer)) {
                drawTile(srcLayer, 0, 0, width, height, 0, destLayer, x0, y0, false, clip);
            } else {
                drawScaledImage(srcLayer, destLayer, points, clip);
            }
        } else if (leftVertical && rightVertical) {
            // Only the left and right sides are vertical, so each destination column is a vertical
            // span between the top and bottom edges.
            drawTrapezoidImage(srcLayer, destLayer, points, true, false, clip);
        } else if (topHorizontal && bottomHorizontal) {
            // Only top and bottom are horizontal, so each destination row is a span between the
            // left and right edges.
            drawTrapezoidImage(srcLayer, destLayer, points, false, false, clip);
        } else if (x0 == x1 && x2 == x3) {
            // Sides 0-1 and 2-3 are vertical, the corners running in the other order, so the
            // trapezoid code crosses which source axis follows the main axis.
            drawTrapezoidImage(srcLayer, destLayer, points, true, true, clip);
        } else if (y0 == y3 && y1 == y2) {
            // Sides 0-3 and 1-2 are horizontal, the corners running in the other order; handled
            // like the previous case along rows.
            drawTrapezoidImage(srcLayer, destLayer, points, false, true, clip);
        } else {
            // Any other quadrilateral is filled cell by cell, one small quad per source pixel.
            drawWarpedImage(srcLayer, destLayer, points, clip);
        }
        // Reads the y values at int indices 1, 3, 5 and 7, the four corners, and marks the rows
        // they span that lie inside the clip; the boolean result is not used.
        this.isRegionVisible(dst, points, 7);
        if (linked) {
            this.redrawFlyingImages(destLayer, flush);
        }
    }

    @Override
    public void drawARGB(int layer, ByteSource buffer, int offset, int scanLength, int x, int y, int width,
            int height, boolean clip) {
        Viewport viewport = offscreens[layer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(layer);
        }
        // Same buffer layout as getARGB, read instead of written.
        int bufferPtr = buffer.getAddress() + (offset << 2);
        int delta = scanLength - width << 2;
        int startX = x;
        int offscreen = viewport.offscreenId;
        int endX = width + x;
        int endY = height + y;

        // Rows y through endY are marked before the loop because the per-pixel drawPixel writes
        // below do not mark rows themselves.
        this.updateDirtyRows(viewport, y, endY);

        for (; y < endY; y++) {
            for (; x < endX; x++) {
                // Each value is written in buffer order, with the clip test made per pixel when
                // clip is set.
                this.drawPixel(viewport, offscreen, x, y, buffer.readInt(bufferPtr), clip);
                bufferPtr += 4;
            }
            x = startX;
            bufferPtr += delta;
        }

        if (linked) {
            this.redrawFlyingImages(layer, flush);
        }
    }

    /**
     * Only the outermost lock and unlock act. Example: lock, lock, unlock leaves nestingDepth at 1
     * and changes nothing after the first call. Locking lifts the flying images off the given
     * layer and unlocking draws them back; keepClip false leaves that layer's clip covering the
     * whole layer afterwards.
     */
    @Override
    public void setLocked(int layer, boolean locked) {
        boolean outermost;
        if (locked) {
            outermost = ++nestingDepth == 1;
        } else {
            outermost = --nestingDepth == 0;
        }

        if (outermost) {
            waitForFlush();
            // The pending flush is waited for first, because both lifting and drawing the images
            // write pixels.
            setFlyingImagesHidden(layer, locked, false);
            driverFlags = BitUtil.withFlag(driverFlags, FLAG_LOCKED, locked);
        }
    }

    @Override
    public void copyArea(int srcLayer, int sx, int sy, int width, int height, int destLayer, int x, int y,
            boolean clip) {
        Viewport viewport = this.offscreens[destLayer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(destLayer);
        }
        // copyAreaTile marks the destination rows dirty itself and clips the copy as clip says.
        this.copyAreaTile(srcLayer, sx, sy, width, height, destLayer, x, y, clip);
        if (linked) {
            this.redrawFlyingImages(destLayer, flush);
        }
    }

    @Override
    public int getFillPolygonMaxEdges() {
        // At least 4 edges are reported even when the backend reports fewer or -1. Example: a
        // backend limit of 3 gives 4, so fillPolygon accepts up to 8 ints.
        return Math.max(nativeDisplay.getMaxFillPolygonEdges(), 4);
    }

    @Override
    public boolean drawPolygon(int layer, int[] points, int count, int mode, boolean clip) {
        // Wraps the array; count still counts ints, two per vertex.
        return drawPolygon(layer, selroTra.selroTra.selroTra.ByteAccess.wrap(points), count, mode, clip);
    }

    @Override
    public boolean drawPolygon(int layer, ByteSource points, int count, int mode, boolean clip) {
        Viewport viewport = offscreens[layer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        boolean ok = true;
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(layer);
        }
        // A fill is skipped, leaving ok true, when no vertex row lies inside the clip; count - 1
        // is the index of the last y value, and isRegionVisible also marks the visible rows dirty.
        // Only fillPolygon can make the result false.
        if ((mode & 1) == 1) {
            if (isRegionVisible(viewport, points, count - 1)) {
                ok = this.fillPolygon(layer, points, count, clip);
            }
        } else {
            // Outlines are drawn without the visibility check used for fills.
            this.drawPolygonOutline(layer, points, count, mode, clip);
        }
        if (linked) {
            this.redrawFlyingImages(layer, flush);
        }
        return ok;
    }

    @Override
    public void drawRegion(int srcLayer, int sx, int sy, int width, int height, int transform, int destLayer,
            int x, int y, boolean alpha, boolean clip) {
        Viewport viewport = offscreens[destLayer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(destLayer);
        }

        // drawTile in this class ignores transform and alpha and copies through copyAreaTile;
        // subclasses can override it to honour them.
        drawTile(srcLayer, sx, sy, width, height, transform, destLayer, x, y, alpha, clip);

        if (linked) {
            this.redrawFlyingImages(destLayer, flush);
        }
    }

    @Override
    public int drawChars(int layer, int fontId, int x, int y, char[] text, boolean clip) {
        // The width passed on is measured with charsWidth over the whole array.
        return drawChars(layer, fontId, x, y, selroTra.selroTra.selroTra.ByteAccess.wrap(text), text.length,
                charsWidth(fontId, text), clip);
    }

    @Override
    public int drawChars(int layer, int fontId, int x, int y, ByteSource text, int length, int width,
            boolean clip) {
        Viewport viewport = offscreens[layer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(layer);
        }
        // Glyph drawing is handed to the ImageDecoder singleton together with this driver; its
        // result is returned after the images are put back.
        int result = com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().drawChars(this, layer, fontId, x, y, text,
                length, width);
        if (linked) {
            this.redrawFlyingImages(layer, flush);
        }
        return result;
    }

    @Override
    public int drawDeformedChars(int layer, int fontId, int x, int y, ByteSource text, int length, int width,
            float scaleX, float scaleY, boolean clip) {
        Viewport viewport = offscreens[layer];
        boolean flush = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_AUTO_FLUSH);
        boolean linked = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_LINKED);
        waitForFlush();
        if (linked) {
            this.hideFlyingImages(layer);
        }
        int result = com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().drawScaledChars(this, layer, fontId, x, y, text,
                length, width, scaleX, scaleY);
        if (linked) {
            this.redrawFlyingImages(layer, flush);
        }
        return result;
    }

    @Override
    public int getDisplayColor(int layer, int argb) {
        return this.nativeDisplay.getDisplayColor(argb);
    }

    @Override
    public boolean isShownFlyingImage(int layer) {
        // layer is matched against each flying image's backgroundLayer; with no match
        // findFlyingImage gives -1 and the array access throws, so the image must be open.
        return flyingImages[findFlyingImage(layer)].visible;
    }

    @Override
    public int decodeImage(int layer, byte[] buffer, int offset, int length, int nativeReference) {
        // The ByteSource spans offset to offset + length from the array's wrapped address, backed
        // by the Memory singleton.
        return decodeImage(layer,
                new ByteSource(selroTra.selroTra.selroTra.ByteAccess.wrap(buffer).getAddress() + offset,
                        selroTra.selroTra.selroTra.ByteAccess.wrap(buffer).getAddress() + offset + length,
                        selroTra.selroTra.Memory.getInstance()),
                length, nativeReference);
    }

    @Override
    public int decodeImage(int layer, ByteSource source, int availableLength, int nativeReference) {
        // The layer argument is not passed on; the registry receives this driver and the source.
        return com.pelreRix.selroTra.bosStackE.ImageDecoderRegistry.decodeImage(this, source, availableLength,
                nativeReference);
    }

    @Override
    public int loadImmutableImage(int layer, ByteSource source, int length, boolean returnContentOnClose) {
        // length goes to loadImage as its second argument, which the backend's loadImmutableImage
        // receives.
        int image = this.loadImage(source, length);
        // A non-negative result is a slot index; FLAG_RETURN_CONTENT marks it so that
        // closeOffscreen returns its content address.
        if (returnContentOnClose && image >= 0) {
            offscreens[image].stateFlags = BitUtil.setFlag(offscreens[image].stateFlags, Viewport.FLAG_RETURN_CONTENT);
        }
        return image;
    }

    @Override
    public int openFlyingImage(int backgroundLayer, int imageLayer, int extent) {
        // Stores a new flying image in the first free slot and returns its index. Its size is
        // taken from imageLayer's offscreen.
        PenState[] images = this.flyingImages;
        int length = images.length;
        int slot = -1;
        // The first null is found scanning from 0; since closeFlyingImage keeps used entries
        // packed, it sits right after the last used one, so the packing holds.
        while (++slot < length) {
            if (images[slot] == null) {
                PenState image = new PenState();
                image.init(backgroundLayer, imageLayer, extent, getOffscreenWidth(imageLayer), getOffscreenHeight(imageLayer));
                images[slot] = image;
                return slot;
            }
        }
        int maxFlyingImages = nativeDisplay.getMaxFlyingImages();
        // A full table grows by one only while the backend limit is -1 or not yet reached.
        // Example: a limit of 3 with a full table of 3 returns NO_FREE_SLOT.
        if (maxFlyingImages != -1 && length >= maxFlyingImages) {
            return NO_FREE_SLOT;
        }
        PenState[] grown;
        // The grown array replaces the field, so no caller may hold the old array across this
        // call.
        System.arraycopy(images, 0, grown = new PenState[length + 1], 0, length);
        this.flyingImages = grown;
        PenState image = new PenState();
        image.init(backgroundLayer, imageLayer, extent, getOffscreenWidth(imageLayer), getOffscreenHeight(imageLayer));
        grown[length] = image;
        return length;
    }

    @Override
    public int readPixel(int layer, int x, int y, boolean includeAlpha) {
        Viewport viewport = offscreens[layer];
        // Unlike the three-argument readPixel, the flying images are not lifted, so the value may
        // come from an image drawn on top.
        return this.readPixel(viewport, viewport.offscreenId, x, y, includeAlpha);
    }

    @Override
    public void setFlyingImagePosition(int layer, int x, int y) {
        PenState image = flyingImages[findFlyingImage(layer)];
        // Coordinates are cut to short. The move shows at the next redraw of the images; savedX
        // and savedY still hold the last drawn spot, so hiding restores the background there.
        image.originX = (short) x;
        image.originY = (short) y;
    }

    @Override
    public void showFlyingImage(int layer, boolean visible) {
        // Only the flag changes; the screen follows at the next hide or redraw of the images.
        flyingImages[findFlyingImage(layer)].visible = visible;
    }

    @Override
    public void closeFlyingImage(int layer) {
        // Removes the entry for layer and shifts later entries down, so used slots stay contiguous
        // from 0 as setFlyingImagesHidden expects.
        int index = findFlyingImage(layer);
        PenState image = this.flyingImages[index];
        int length = this.flyingImages.length;
        if (index != length - 1) {
            System.arraycopy(this.flyingImages, index + 1, this.flyingImages, index, length - index - 1);
        }
        // The removed image is reset after the shift; the last slot is then nulled, because the
        // shift left a copy of its old entry in the slot before it.
        image.reset();
        this.flyingImages[length - 1] = null;
    }

    @Override
    public boolean collidesWith(int layer, int x, int y, int width, int height, int otherLayer, int otherX,
            int otherY, int regionX, int regionY, int regionWidth, int regionHeight, int transparentColor) {
        // Both boxes use inclusive right and bottom edges. The second box is the region regionX,
        // regionY, regionWidth, regionHeight of otherLayer placed at otherX, otherY.
        int aRight = x + width - 1;
        int aBottom = y + height - 1;
        int bLeft = otherX + regionX;
        int bTop = otherY + regionY;
        int bRight = bLeft + regionWidth - 1;
        int bBottom = bTop + regionHeight - 1;
        // Any of the four separations returns false before a single pixel is read.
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
        // pixels with pixelsCollide, but only if hasPixelAlpha, and reports a hit without testing
        // when that is false, as it is by default. Any other value reports a hit where both pixels
        // differ from the low 24 bits.
        int mode = transparentColor >>> 24;
        if (mode == 0) {
            return true;
        }
        // The overlap in shared coordinates, inclusive. Example: x 0 and width 20 against otherX
        // 10, regionX 5 and regionWidth 10 give columns 15 to 19 and a source start column of 5.
        int fromX = BitUtil.max(x, bLeft);
        int fromY = BitUtil.max(y, bTop);
        int toX = BitUtil.min(aRight, bRight);
        int toY = BitUtil.min(aBottom, bBottom);
        int startX = fromX - otherX;
        int startY = fromY - otherY;
        boolean alphaTest = mode == 1;
        int transparent = transparentColor & 0xffffff;
        Viewport[] offscreens = this.offscreens;
        Viewport targetLayer = offscreens[layer];
        Viewport sourceLayer = offscreens[otherLayer];
        int targetOffscreen = targetLayer.offscreenId;
        int sourceOffscreen = sourceLayer.offscreenId;

        if (alphaTest && !hasPixelAlpha(targetLayer, sourceLayer)) {
            return true;
        }

        int sourceY = startY;
        for (int py = fromY; py <= toY; py++) {
            int sourceX = startX;
            for (int px = fromX; px <= toX; px++) {
                // Target pixels are read at the overlap coordinates unchanged, source pixels at
                // those coordinates less otherX and otherY; the first hit ends the scan.
                int targetPixel = readPixel(targetLayer, targetOffscreen, px, py, alphaTest);
                int sourcePixel = readPixel(sourceLayer, sourceOffscreen, sourceX, sourceY, alphaTest);
                if (alphaTest) {
                    if (pixelsCollide(targetPixel, sourcePixel, targetLayer, sourceLayer)) {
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
    public int readInt(int address) {
        return nativeDisplay.getInt(address);
    }

    @Override
    public char readChar(int address) {
        return nativeDisplay.getChar(address);
    }

    @Override
    public void releaseImage(int layer) {
        com.pelreRix.selroTra.bosStackE.ImageDecoderRegistry.releaseImage(this, layer);
    }

    @Override
    public int finishImage(Object decoder, int layer, ByteSource source, int availableLength,
            boolean releaseOnFailure) {
        return com.pelreRix.selroTra.bosStackE.ImageDecoderRegistry.finishImage(decoder, this, layer, source,
                availableLength, releaseOnFailure);
    }

    @Override
    public int prepareImage(Object decoder, int attr, ByteSource source, int availableLength) {
        return com.pelreRix.selroTra.bosStackE.ImageDecoderRegistry.prepareImage(decoder, this, source,
                availableLength);
    }

    @Override
    public void prepareFlushMode(int layer, boolean enabled) {
        // A pending flush is waited for before the flush mode changes.
        waitForFlush();
        boolean accepted = this.nativeDisplay.prepareFlushMode(enabled);
        // The flag is cleared when disabling and also when the backend refuses to enable.
        if (enabled && accepted) {
            driverFlags = BitUtil.setFlag(driverFlags, FLAG_LAYERS);
        } else {
            driverFlags = BitUtil.clearFlag(driverFlags, FLAG_LAYERS);
        }
    }

    @Override
    public void setLayerBackgroundColor(int layer, int color) {
        // Outside layers mode the colour is dropped without effect.
        if (BitUtil.hasFlag(driverFlags, FLAG_LAYERS)) {
            nativeDisplay.setLayerBackgroundColor(color);
        }
    }

    @Override
    public boolean setLayer(int layer, int offscreenLayer, int p3, int p4, int p5, int p6, int p7, int p8,
            int p9, int p10, int p11) {
        if (BitUtil.hasFlag(this.driverFlags, FLAG_LAYERS)) {
            // Only offscreenLayer is turned into its native id; the other arguments pass through
            // unchanged and layer is not used. Returns false outside layers mode.
            return nativeDisplay.setLayer(offscreens[offscreenLayer].offscreenId, p3, p4, p5, p6, p7, p8, p9, p10, p11);
        }
        return false;
    }

    @Override
    public void layersFlush(int layer) {
        if (BitUtil.hasFlag(this.driverFlags, FLAG_LAYERS)) {
            // The pending flag makes the next waitForFlush caller block in waitFlush before
            // touching pixels.
            this.nativeDisplay.layersFlush();
            this.driverFlags = BitUtil.setFlag(this.driverFlags, FLAG_FLUSH_PENDING);
        }
    }

    public int openOffscreenWithSize(int width, int height, boolean hasAlpha) {
        // The native offscreen is opened first; a negative id is returned unchanged as the result.
        int id = nativeDisplay.openOffScreen(width, height);
        if (id < 0) {
            return id;
        }
        int layer = allocateOffscreenSlot();
        // With no free slot and no room to grow, the native offscreen just opened is closed again
        // so nothing holds it.
        if (layer == NO_FREE_SLOT) {
            nativeDisplay.closeOffScreen(id);
            return layer;
        }
        // If the Viewport rejects the rectangle, closeOffscreen releases the slot and closes the
        // native offscreen unless FLAG_DISPLAY is set on it, and -2 reports the failure.
        if (!offscreens[layer].setOffscreenRectangle(id, width, height, hasAlpha)) {
            closeOffscreen(layer);
            return -2;
        }
        return layer;
    }

    /**
     * The viewport argument is not used here; overrides may use it to write pixels differently.
     */
    public void drawPixelNative(Viewport viewport, int id, int x, int y, int color) {
        nativeDisplay.drawPixelNative(id, x, y, color);
    }

    @Override
    public int readPixel(com.fenreren.selroTra.Sized viewport, int id, int x, int y, boolean includeAlpha) {
        // Reads through the backend; viewport and includeAlpha are not used in this class.
        return nativeDisplay.readPixel(id, x, y);
    }

    /**
     * Hook used by initialize and allocateOffscreenSlot to build each Viewport.
     */
    protected Viewport createOffscreen() {
        return new Viewport();
    }

    /**
     * Returning true sends fills, copies and solid spans to the backend's native calls; an
     * override returning false routes them through per-pixel loops.
     */
    protected boolean canUseNativeFill(Viewport viewport) {
        return true;
    }

    protected int closeOffscreen(int layer) {
        // Returns 0 for an empty slot and for slots without FLAG_RETURN_CONTENT.
        Viewport viewport = this.offscreens[layer];
        if (viewport == null) {
            return 0;
        }
        boolean display = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_DISPLAY);
        int offscreenId = viewport.offscreenId;
        int contentAddress = 0;
        // For an image slot (FLAG_RETURN_CONTENT), the content address is read before
        // closeOffScreen releases the handle. A slot with FLAG_DISPLAY frees its table entry but
        // keeps its native offscreen.
        if (BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_RETURN_CONTENT)) {
            contentAddress = this.nativeDisplay.getImmutableImageContentAddress(offscreenId);
        }
        // The slot is released before the native handle is closed, and the content address has
        // already been read above.
        this.releaseOffscreen(layer);
        if (!display) {
            this.nativeDisplay.closeOffScreen(offscreenId);
        }
        return contentAddress;
    }

    /**
     * Hook for subclasses whose layers keep per-pixel alpha; returning true lets pixelsCollide
     * decide collisions in alpha mode.
     */
    protected boolean hasPixelAlpha(Viewport target, Viewport source) {
        return false;
    }

    /**
     * Default true: once hasPixelAlpha holds, the first overlapping pixel pair counts as a hit.
     */
    protected boolean pixelsCollide(int targetPixel, int sourcePixel, Viewport target, Viewport source) {
        return true;
    }

    protected int loadImage(ByteSource source, int imageNativeReference) {
        // Only a positive id gets a slot; zero or negative backend results are returned as they
        // are.
        int imageId = this.nativeDisplay.loadImmutableImage(source, imageNativeReference);
        if (imageId > 0) {
            int layer = allocateOffscreenSlot();
            if (layer == NO_FREE_SLOT) {
                // The image handle is closed again with closeOffScreen when the table is full.
                this.nativeDisplay.closeOffScreen(imageId);
                return layer;
            }
            // setRectangleFromSource sizes the slot from the image source; a refusal frees the
            // slot and returns -2.
            if (!this.offscreens[layer].setRectangleFromSource(imageId, source)) {
                this.closeOffscreen(layer);
                return -2;
            }
            return layer;
        }
        return imageId;
    }

    protected void drawTile(int srcLayer, int sx, int sy, int width, int height, int transform, int destLayer,
            int x, int y, boolean alpha, boolean clip) {
        // transform and alpha are ignored here; setFlyingImagesHidden and drawDeformedImage get
        // this plain clipped copy unless a subclass overrides drawTile.
        this.copyAreaTile(srcLayer, sx, sy, width, height, destLayer, x, y, clip);
    }

    protected int selectMode(Viewport source, boolean alpha) {
        // alpha true chooses DRAW_MODE_PIXEL, which reads through readPixel with alpha and writes
        // without clipping. alpha false reads natively and writes with clipping.
        return alpha ? DRAW_MODE_PIXEL : DRAW_MODE_NATIVE;
    }

    /**
     * mode comes from selectMode once per drawTileDefault call; destLayer is not used by either
     * branch.
     */
    protected void copyRegion(Viewport source, int sourceId, int sx, int sy, Viewport dest, int destLayer,
            int destId, int x, int y, int mode, boolean clip) {
        switch (mode) {
            case DRAW_MODE_PIXEL:
                // drawPixelNative skips the clip test, so only the clipping drawTileDefault does
                // beforehand bounds this mode.
                this.drawPixelNative(dest, destId, x, y, this.readPixel(source, sourceId, sx, sy, true));
                break;
            case DRAW_MODE_NATIVE:
                // The source is read natively without alpha, and the write goes through the clip
                // test when clip is set.
                this.drawPixel(dest, destId, x, y, this.nativeDisplay.readPixel(sourceId, sx, sy), clip);
                break;
            default:
                break;
        }
    }

    /**
     * Returns {@code BLEND_OPAQUE}, a plain copy, by default.
     */
    protected int copyType(Viewport source, Viewport dest) {
        return BLEND_OPAQUE;
    }

    /**
     * Each source pixel is forced opaque by ORing ALPHA_OPAQUE and painted as a filled quad
     * covering its mapped cell; copyType is not used here.
     */
    protected void drawWarpedPixel(int sourceId, int x, int y, int layer, int[] quad, int copyType,
            boolean clip) {
        int argb = nativeDisplay.readPixel(sourceId, x, y) | ALPHA_OPAQUE;
        fillQuadrilateralWithColor(layer, quad, clip, argb);
    }

    /**
     * Fills the given quadrilateral with the supplied colour.
     */
    protected void fillQuadrilateralWithColor(int layer, int[] quad, boolean clip, int argb) {
        // Overwrites the layer colour; drawWarpedImage saves it before its loops and restores it
        // afterwards.
        this.setColor(layer, argb);
        this.fillQuadrilateral(layer, selroTra.selroTra.selroTra.ByteAccess.wrap(quad), clip);
    }

    protected void copyPixel(int sourceId, int sx, int sy, int destId, int x, int y, int copyType) {
        // The whole pixel copy is done by the backend; copyType is not passed on.
        nativeDisplay.copyPixelNative(sourceId, sx, sy, destId, x, y);
    }

    protected void copyScaled(int srcLayer, int destLayer, int destId, int scaledWidth, int scaledHeight, int x1,
            int y1, int x2, int y2, int stepX, int stepY, int shift) {
        int sourceId = this.offscreens[srcLayer].offscreenId;
        // The backend walks the destination rectangle x1..x2, y1..y2 with the given fixed-point
        // steps; source width and height arrive already shifted by shift bits.
        this.nativeDisplay.drawRegularRectangularDeformedImageAlgorithm(sourceId, destId, scaledWidth, scaledHeight, x1, y1, x2, y2,
                stepX, stepY, shift);
    }

    public final int readPixelChecked(Viewport viewport, int id, int x, int y, boolean clip) {
        // Clip edges are inclusive; when clip is set, a point outside returns -1 instead of a
        // pixel.
        if (clip && (x < viewport.clipLeft || y < viewport.clipTop || x > viewport.clipRight || y > viewport.clipBottom)) {
            return -1;
        }
        return readPixel(viewport, id, x, y, false);
    }

    @Override
    public final void drawPixel(com.fenreren.selroTra.Sized destOffscreen, int id, int x, int y, int color,
            boolean clip) {
        // The cast requires a Viewport; any other Sized throws ClassCastException.
        Viewport viewport = (Viewport) destOffscreen;
        // Inclusive clip edges, and clip false writes anywhere. No dirty row is marked here,
        // unlike drawPixelClipped.
        if (!clip || x >= viewport.clipLeft && y >= viewport.clipTop && x <= viewport.clipRight && y <= viewport.clipBottom) {
            drawPixelNative(viewport, id, x, y, color);
        }
    }

    protected final void drawPixelClipped(int layer, int x, int y, int color, boolean clip) {
        Viewport viewport = offscreens[layer];
        if (!clip || x >= viewport.clipLeft && y >= viewport.clipTop && x <= viewport.clipRight && y <= viewport.clipBottom) {
            drawPixelNative(viewport, viewport.offscreenId, x, y, color);
            updateDirtyRows(viewport, y, y);
        }
    }

    /**
     * Marks the rows spanned by the Y coordinates of the given points as dirty;
     * returns whether any of them lies inside the clip.
     */
    protected final boolean isRegionVisible(Viewport viewport, ByteSource points, int lastIndex) {
        int yMax;
        // yMin and yMax start from the first y, int index 1, then every second int from index 3 to
        // lastIndex is read. Example: lastIndex 7 reads indices 1, 3, 5 and 7, the four y values
        // of a quadrilateral.
        int yMin = yMax = points.readInt(points.getAddress() + 4);
        int first = 3;
        int address = points.getAddress() + (first << 2);
        for (int index = first; index <= lastIndex; index += 2) {
            int y = points.readInt(address);
            yMin = BitUtil.min(y, yMin);
            yMax = BitUtil.max(y, yMax);
            address += 8;
        }
        return isRowRangeVisible(viewport, yMin, yMax);
    }

    public final boolean isRowRangeVisible(Viewport viewport, int yMin, int yMax) {
        // Example: clip rows 10 to 100 and a range 0 to 20 mark rows 10 to 20 and return true; a
        // range 120 to 130 marks nothing and returns false.
        int top = BitUtil.max(yMin, viewport.clipTop);
        int bottom = BitUtil.min(yMax, viewport.clipBottom);
        if (bottom < top) {
            return false;
        }
        updateDirtyRows(viewport, top, bottom);
        return true;
    }

    @Override
    public final void updateDirtyRows(com.fenreren.selroTra.Sized destOffscreen, int yMin, int yMax) {
        Viewport viewport = (Viewport) destOffscreen;
        // The band only widens: dirtyTop keeps the lowest row and dirtyBottom the highest, both
        // cast to short.
        viewport.dirtyTop = (short) BitUtil.min(viewport.dirtyTop, yMin);
        viewport.dirtyBottom = (short) BitUtil.max(viewport.dirtyBottom, yMax);
    }

    protected final void flushLayer(int layer) {
        Viewport viewport = this.offscreens[layer];
        // Rows dirtyTop to dirtyBottom form the dirty band; dirtyTop below the height and
        // dirtyBottom above -1 mean something was drawn. No screen flush is issued in layers
        // mode. FLAG_FLUSH_PENDING makes the next draw call waitFlush before touching pixels.
        if (!BitUtil.hasFlag(driverFlags, FLAG_LAYERS) && viewport.dirtyTop < viewport.height && viewport.dirtyBottom > -1) {
            nativeDisplay.flushScreen(viewport.dirtyTop, viewport.dirtyBottom);
            this.driverFlags = BitUtil.setFlag(driverFlags, FLAG_FLUSH_PENDING);
        }
        // The band is reset even when nothing was flushed, as in layers mode.
        viewport.resetDirtyRows();
    }

    protected final int duplicateOffscreen(int layer, boolean deferFlush) {
        // A new slot is taken first; the copy is made by the source Viewport's copyTo, and no
        // native offscreen is opened here.
        int newLayer = this.allocateOffscreenSlot();
        if (newLayer == NO_FREE_SLOT) {
            return newLayer;
        }
        Viewport[] offscreens = this.offscreens;
        offscreens[layer].copyTo(offscreens[newLayer], deferFlush);
        return newLayer;
    }

    protected final int getOffscreenHeight(int layer) {
        // Size getters read the Viewport, so a free slot throws NullPointerException.
        return offscreens[layer].height;
    }

    protected final int getOffscreenWidth(int layer) {
        return offscreens[layer].width;
    }

    protected final void setColor(int layer, int color) {
        offscreens[layer].color = color;
    }

    protected final void storeBackgroundColor(int layer, int color, boolean enabled) {
        // The flag and the colour are set separately; the colour is stored even when enabled is
        // false.
        this.offscreens[layer].stateFlags = BitUtil.withFlag(this.offscreens[layer].stateFlags, Viewport.FLAG_BACKGROUND_COLOR, enabled);
        this.offscreens[layer].backgroundColor = color;
    }

    protected final void storeBrush(int layer, int fontId, char character) {
        Viewport viewport = offscreens[layer];
        // A NUL character clears FLAG_BRUSH and leaves brushChar and brushFont as they were.
        if (character != '\0') {
            viewport.stateFlags = BitUtil.setFlag(viewport.stateFlags, Viewport.FLAG_BRUSH);
            viewport.brushChar = character;
            viewport.brushFont = fontId;
        } else {
            viewport.stateFlags = BitUtil.clearFlag(viewport.stateFlags, Viewport.FLAG_BRUSH);
        }
    }

    protected final void setClipRectangle(int layer, int x, int y, int width, int height) {
        // The rectangle becomes inclusive edges, each clamped first to size - 1 and then to 0, and
        // all cut to short. Example: on a 320-wide layer, x -10 and width 100 give clipLeft 0 and
        // clipRight 89. A width of 0 gives clipRight x - 1, one less than clipLeft.
        int maxWidth = this.getOffscreenWidth(layer);
        int maxHeight = this.getOffscreenHeight(layer);

        int clipLeft = x;
        int clipTop = y;
        int clipRight = x + width - 1;
        int clipBottom = y + height - 1;

        if (clipLeft >= maxWidth) {
            clipLeft = maxWidth - 1;
        }

        if (clipTop >= maxHeight) {
            clipTop = maxHeight - 1;
        }

        if (clipRight >= maxWidth) {
            clipRight = maxWidth - 1;
        }

        if (clipBottom >= maxHeight) {
            clipBottom = maxHeight - 1;
        }

        if (clipLeft < 0) {
            clipLeft = 0;
        }

        if (clipTop < 0) {
            clipTop = 0;
        }

        if (clipRight < 0) {
            clipRight = 0;
        }

        if (clipBottom < 0) {
            clipBottom = 0;
        }

        Viewport viewport = offscreens[layer];
        viewport.clipLeft = (short) clipLeft;
        viewport.clipRight = (short) clipRight;
        viewport.clipTop = (short) clipTop;
        viewport.clipBottom = (short) clipBottom;
    }

    protected final void hideFlyingImages(int layer) {
        // While locked the images are already off the layer, so nothing is done.
        if (!BitUtil.hasFlag(driverFlags, FLAG_LOCKED)) {
            this.setFlyingImagesHidden(layer, true, true);
        }
    }

    protected final void redrawFlyingImages(int layer, boolean flush) {
        // With flush set (the caller passes the layer's FLAG_AUTO_FLUSH), the images are drawn
        // back and the layer is flushed through flushWithFlyingImages. Otherwise the images are
        // drawn back unless the driver is locked.
        if (flush) {
            this.flushWithFlyingImages(layer, false);
        } else if (!BitUtil.hasFlag(driverFlags, FLAG_LOCKED)) {
            this.setFlyingImagesHidden(layer, false, true);
        }
    }

    protected void flushWithFlyingImages(int layer, boolean imagesShown) {
        // The images are drawn back first, so they are part of the flushed rows. They are hidden
        // again afterwards if the driver stays locked. With imagesShown set and the driver
        // unlocked, they are not redrawn before the flush.
        if (!imagesShown || BitUtil.hasFlag(driverFlags, FLAG_LOCKED)) {
            this.setFlyingImagesHidden(layer, false, true);
        }
        flushLayer(layer);
        if (BitUtil.hasFlag(driverFlags, FLAG_LOCKED)) {
            this.setFlyingImagesHidden(layer, true, true);
        }
    }

    /**
     * Restores the background under the visible flying images ({@code hidden}
     * true) or saves that background and draws the images ({@code hidden}
     * false). The clip is reset to the whole layer and restored afterwards when
     * {@code keepClip} is set.
     */
    protected final void setFlyingImagesHidden(int layer, boolean hidden, boolean keepClip) {
        PenState[] flyingImages = this.flyingImages;
        int layerWidth = this.getOffscreenWidth(layer);
        int layerHeight = this.getOffscreenHeight(layer);
        Viewport viewport = this.offscreens[layer];
        // Zero placeholders; they are only read back when keepClip has saved the real clip.
        short clipBottom = 0;
        short clipRight = 0;
        short clipTop = 0;
        short clipLeft = 0;
        if (keepClip) {
            clipLeft = viewport.clipLeft;
            clipTop = viewport.clipTop;
            clipRight = viewport.clipRight;
            clipBottom = viewport.clipBottom;
        }
        // A clip of the whole layer lets images near any edge be saved, drawn and restored in
        // full, whatever clip the caller had set.
        this.setClipRectangle(layer, 0, 0, layerWidth, layerHeight);
        // Restoring runs in table order, the reverse of the draw loop below. The image drawn last
        // (index 0, on top) is undone first. The filter is cleared to (-1, 0) during the copies so
        // the saved background goes back unaltered, then the stored operand and mode are put back.
        if (hidden) {
            com.pelreRix.selroTra.bosStackF.DisplayBackend nd = this.nativeDisplay;
            int id = this.offscreens[layer].offscreenId;
            int filterOperand = nd.getFilter(id, true);
            int filterMode = nd.getFilter(id, false);
            nd.setFilter(id, -1, 0);
            int length = flyingImages.length;
            int i = -1;
            // Stops at the first null slot; closeFlyingImage keeps the used entries packed from
            // index 0.
            while (++i < length) {
                PenState image = flyingImages[i];
                if (image == null) {
                    break;
                }
                // Only visible images are restored, each at savedX, savedY, the spot it was last
                // drawn, so a moved image's old background goes back in the right place.
                if (image.visible) {
                    this.copyAreaTile(image.backgroundLayer, 0, 0, image.width, image.height, layer, image.savedX,
                            image.savedY, true);
                }
            }
            nd.setFilter(id, filterOperand, filterMode);
        } else {
            int length = flyingImages.length;
            // The first loop only finds the last used index; the second starts there and runs down
            // to 0, so index 0 is drawn last and ends up on top.
            while (--length >= 0 && flyingImages[length] == null) {
            }
            length++;
            while (--length >= 0) {
                PenState image = flyingImages[length];
                if (image.visible) {
                    short sourceX = image.originX;
                    short sourceY = image.originY;
                    int imageWidth = image.width;
                    int imageHeight = image.height;
                    int offsetX = 0;
                    int offsetY = 0;
                    // The background copy is trimmed to the layer, and offsetX, offsetY keep the
                    // trimmed part aligned inside backgroundLayer. Example: originX -5 and width
                    // 20 on a 100-wide layer give sourceX 0, width 15 and offsetX 5; originX 90
                    // gives width 10.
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
                        // The background under the image is copied into its backgroundLayer
                        // before the image is drawn over it. The draw uses the uncut origin and
                        // relies on clipping.
                        this.copyAreaTile(layer, sourceX, sourceY, imageWidth, imageHeight, image.backgroundLayer, offsetX,
                                offsetY, true);
                        this.drawTile(image.imageLayer, 0, 0, image.width, image.height, 0, layer, image.originX,
                                image.originY, false, true);
                    }
                    // The position is saved even when nothing was drawn because the image lay
                    // wholly off the layer.
                    image.savedX = image.originX;
                    image.savedY = image.originY;
                }
            }
        }
        if (keepClip) {
            // The values saved before the full-layer clip are put back directly, bypassing
            // setClipRectangle's clamping.
            viewport.clipLeft = clipLeft;
            viewport.clipTop = clipTop;
            viewport.clipRight = clipRight;
            viewport.clipBottom = clipBottom;
        }
    }

    /**
     * Copies a region pixel by pixel, applying one of the eight transforms
     * (0 to 7); odd transforms swap the axes.
     */
    protected final void drawTileDefault(int srcLayer, int sx, int sy, int width, int height, int transform,
            int destLayer, int dx, int dy, boolean alpha, boolean clip) {
        // (transform & 3) % 2 is 1 exactly for odd transforms, 1, 3, 5 and 7, which walk the
        // source with x and y crossed.
        boolean swap = (transform & 3) % 2 == 1;
        Viewport dest = this.offscreens[destLayer];
        if (clip) {
            short clipX = dest.clipLeft;
            short clipRight = dest.clipRight;
            short clipY = dest.clipTop;
            short clipBottom = dest.clipBottom;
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
            // Clipping away every column or row ends the call before anything is marked dirty.
            if (width <= 0 || height <= 0) {
                return;
            }
        }
        // Marks rows dy through the last destination row; with crossed axes the destination height
        // is the source width.
        dest.dirtyTop = (short) BitUtil.min(dest.dirtyTop, dy);
        dest.dirtyBottom = (short) BitUtil.max(dest.dirtyBottom, dy + (swap ? width : height) - 1);
        // from here on width and height hold the end coordinates of the destination walk
        int stepX = 1;
        int stepY = 1;
        // Each case sets the start corner in dx, dy, the end coordinates and the steps. Example
        // for transform 2: dx 10 and width 4 give start 13 and end 9, so x visits 13, 12, 11, 10
        // while sx advances, mirroring each row.
        switch (transform) {
            case 0:
                width = dx + width;
                height = dy + height;
                break;
            case 1:
                {
                    // Axes crossed, columns right to left: x starts at dx + height - 1 and stops
                    // at dx - 1, while rows run top to bottom over width lines.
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
                    // Axes crossed, rows bottom to top: y starts at dy + width - 1 and stops at dy
                    // - 1, while x runs left to right over height columns.
                    dy += width - 1;
                    int previous = width;
                    width = dx + height;
                    height = dy - previous;
                    stepY = -1;
                    break;
                }
            case 4:
                // Mirrored along x only: x runs from dx + width - 1 down to dx, rows top to
                // bottom.
                dx += width - 1;
                width = dx - width;
                height = dy + height;
                stepX = -1;
                break;
            case 5:
                {
                    // Axes crossed with both directions reversed: x from dx + height - 1 down to
                    // dx and y from dy + width - 1 down to dy.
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
                // Mirrored along y only: y runs from dy + height - 1 down to dy, x left to right.
                dy += height - 1;
                height = dy - height;
                width = dx + width;
                stepY = -1;
                break;
            case 7:
                {
                    // Axes crossed with no reversal: x covers height columns and y covers width
                    // rows, both increasing.
                    int previous = width;
                    width = dx + height;
                    height = dy + previous;
                    break;
                }
            default:
                break;
        }
        int startX = dx;
        // sourceStart is the source coordinate that restarts on each destination row: sy when the
        // axes are crossed, sx otherwise.
        int sourceStart = swap ? sy : sx;
        Viewport source = this.offscreens[srcLayer];
        int mode = selectMode(source, alpha);
        int sourceOffscreen = source.offscreenId;
        int offscreen = dest.offscreenId;

        // Both loops test for inequality, so they rely on each end value lying a whole number of
        // steps from its start, which the cases above arrange.
        while (dy != height) {
            int x = startX;
            if (swap) {
                sy = sourceStart;
            } else {
                sx = sourceStart;
            }
            while (x != width) {
                // Each inner step moves the source one pixel along its row, or down its column
                // when crossed; each outer step moves to the next source row or column.
                copyRegion(source, sourceOffscreen, sx, sy, dest, destLayer, offscreen, x, dy, mode, clip);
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
    protected final void fillCircle(int layer, int centerX, int centerY, int radius, boolean clip) {
        Viewport viewport = offscreens[layer];
        int nativeColor = viewport.color;
        int offscreen = viewport.offscreenId;
        // The visible check covers centerY plus and minus twice the radius and also marks the
        // visible part of that band dirty; a circle wholly outside the clip rows is skipped.
        if (!isRowRangeVisible(viewport, centerY - (radius << 1), centerY + (radius << 1))) {
            return;
        }
        int penX = 0;
        int penY = radius;
        // Integer midpoint test scaled by 4 to avoid fractions. Example radius 2: decision -3, so
        // the first pass fills rows cy ± 2 at cx and row cy across cx ± 2; then decision 9 and
        // penX 1 fill cx ± 1 on rows cy ± 2 and cx ± 2 on rows cy ± 1; decision then exceeds zero,
        // penY drops to 1 and penX 2 ends the loop.
        int decision = 5 - (radius << 2);
        while (penX < penY) {
            this.fillSpanWithColor(viewport, offscreen, -penX + centerX, penX + centerX, penY + centerY, nativeColor, clip);
            this.fillSpanWithColor(viewport, offscreen, -penX + centerX, penX + centerX, -penY + centerY, nativeColor, clip);
            this.fillSpanWithColor(viewport, offscreen, -penY + centerX, penY + centerX, penX + centerY, nativeColor, clip);
            this.fillSpanWithColor(viewport, offscreen, -penY + centerX, penY + centerX, -penX + centerY, nativeColor, clip);
            if (decision > 0) {
                penY--;
                decision -= penY << 3;
            }
            penX++;
            decision += (penX << 3) + 4;
        }
        // After the loop the spans at rows centerY ± penY are filled once more to close the
        // meeting point of the octants.
        this.fillSpanWithColor(viewport, offscreen, centerX - penX, centerX + penX, centerY + penY, nativeColor, clip);
        this.fillSpanWithColor(viewport, offscreen, centerX - penX, centerX + penX, centerY - penY, nativeColor, clip);
    }

    public final void drawHorizontalLine(int layer, int x0, int x1, int y, int mode, boolean clip,
            boolean markDirty) {
        Viewport viewport = offscreens[layer];
        // Ends are swapped into order, then the row and both ends are checked against the
        // inclusive clip; a line wholly outside returns without marking anything.
        if (x0 > x1) {
            int swap = x1;
            x1 = x0;
            x0 = swap;
        }
        if (clip) {
            if (y < viewport.clipTop || y > viewport.clipBottom) {
                return;
            }
            short left = viewport.clipLeft;
            short right = viewport.clipRight;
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
        // markDirty lets callers that already marked a wider band, such as the rectangle outline
        // paths, skip it.
        if (markDirty) {
            updateDirtyRows(viewport, y, y);
        }
        int color = viewport.color;
        int offscreen = viewport.offscreenId;
        if ((mode & 2) == 2) {
            // dotted: two pixels on, two off
            int phase = 0;
            for (; x0 <= x1; x0++) {
                // 3 >>> phase & 1 is 1 for phases 0 and 1 and 0 for 2 and 3; the pattern restarts
                // at x0, after clipping, on every call.
                if ((3 >>> phase & 1) == 1) {
                    this.drawPixelNative(viewport, offscreen, x0, y, color);
                }
                phase = (phase + 1) % 4;
            }
        } else if (canUseNativeFill(viewport)) {
            // A solid line is sent as one native rectangle one row high.
            this.nativeDisplay.fillRectNative(offscreen, x0, y, x1, y, color);
        } else {
            for (; x0 <= x1; x0++) {
                this.drawPixelNative(viewport, offscreen, x0, y, color);
            }
        }
    }

    public final void drawVerticalLine(int layer, int x, int y0, int y1, int mode, boolean clip,
            boolean markDirty) {
        Viewport viewport = this.offscreens[layer];
        // Same ordering and inclusive clipping as drawHorizontalLine, applied to the column and
        // the y range.
        if (y0 > y1) {
            int swap = y1;
            y1 = y0;
            y0 = swap;
        }
        if (clip) {
            if (x < viewport.clipLeft || x > viewport.clipRight) {
                return;
            }
            short top = viewport.clipTop;
            short bottom = viewport.clipBottom;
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
            updateDirtyRows(viewport, y0, y1);
        }
        int color = viewport.color;
        int offscreen = viewport.offscreenId;
        if ((mode & 2) == 2) {
            // dotted: two pixels on, two off
            int phase = 0;
            for (; y0 <= y1; y0++) {
                if ((3 >>> phase & 1) == 1) {
                    this.drawPixelNative(viewport, offscreen, x, y0, color);
                }
                phase = (phase + 1) % 4;
            }
        } else {
            for (; y0 <= y1; y0++) {
                this.drawPixelNative(viewport, offscreen, x, y0, color);
            }
        }
    }

    public final void drawRectangleOutline(int layer, int x, int y, int width, int height, int mode,
            boolean clip) {
        // The edges lie at x, x + width, y and y + height, all drawn with markDirty false so
        // callers mark the rows; corner pixels are written twice, and the dotted pattern restarts
        // on each edge.
        int right = x + width;
        int bottom = y + height;
        drawHorizontalLine(layer, x, right, y, mode, clip, false);
        drawVerticalLine(layer, right, y, bottom, mode, clip, false);
        drawVerticalLine(layer, x, y, bottom, mode, clip, false);
        drawHorizontalLine(layer, x, right, bottom, mode, clip, false);
    }

    protected final void drawRectangleFilled(int layer, int x, int y, int width, int height, boolean clip) {
        Viewport viewport = this.offscreens[layer];
        // Edges are inclusive (endX = x + width - 1). Clipping applies only when clip is set,
        // and an empty result draws nothing.
        int endX = x + width - 1;
        int endY = y + height - 1;
        if (clip && (x < viewport.clipLeft || y < viewport.clipTop || endX > viewport.clipRight || endY > viewport.clipBottom)) {
            short minX = viewport.clipLeft;
            short maxRight = viewport.clipRight;
            short minY = viewport.clipTop;
            short maxBottom = viewport.clipBottom;
            if (x < minX) {
                width -= minX - x;
                x = minX;
            }
            if (y < minY) {
                height -= minY - y;
                y = minY;
            }
            // Example: clipRight 99, x 90 and width 20 give width 10, so endX becomes 99.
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
            this.updateDirtyRows(viewport, y, endY);
            // Native fill with inclusive corners, or the same area pixel by pixel when native
            // fills are off for this Viewport.
            if (canUseNativeFill(viewport)) {
                nativeDisplay.fillRectNative(viewport.offscreenId, x, y, endX, endY, viewport.color);
            } else {
                int nativeColor = viewport.color;
                int offscreen = viewport.offscreenId;
                for (; y <= endY; y++) {
                    int startX = x;
                    while (x <= endX) {
                        this.drawPixelNative(viewport, offscreen, x++, y, nativeColor);
                    }
                    x = startX;
                }
            }
        }
    }

    protected final void drawRoundRectangle(int layer, int x, int y, int width, int height, int arcWidth,
            int arcHeight, int mode, boolean clip) {
        // Corner radii are half the arc sizes, capped at half the box. Example: arcWidth 10 on a
        // 40-wide box gives rw 5, while arcWidth 60 gives 20.
        int rw = BitUtil.min(arcWidth >> 1, width >> 1);
        int rh = BitUtil.min(arcHeight >> 1, height >> 1);

        // Radii of 1 or less fall back to a plain outline or fill below.
        if (rw > 1 && rh > 1) {
            int left = x;
            // left, right, top and bottom are the corner boxes' origins, so left + rw and right +
            // rw are the centres of the left and right corners.
            int right = x + width - (rw << 1);
            int top = y;
            int bottom = y + height - (rh << 1);
            if ((mode & 1) == 0) {
                // Outline: four corner arcs from the shared draw commands, then four straight
                // edges between them, each starting one pixel past the corner radius.
                getDrawCommands().drawArc(layer, left + rw, top + rh, rw, rh, 180, 90, mode, clip);
                getDrawCommands().drawArc(layer, right + rw, top + rh, rw, rh, 90, 0, mode, clip);
                getDrawCommands().drawArc(layer, left + rw, bottom + rh, rw, rh, 270, 180, mode, clip);
                getDrawCommands().drawArc(layer, right + rw, bottom + rh, rw, rh, 0, 270, mode, clip);

                this.drawHorizontalLine(layer, x + rw + 1, x + width - rw - 1, top, mode, clip, false);
                this.drawHorizontalLine(layer, x + rw + 1, x + width - rw - 1, y + height, mode, clip, false);
                this.drawVerticalLine(layer, x, y + rh + 1, y + height - rh - 1, mode, clip, false);
                this.drawVerticalLine(layer, x + width, y + rh + 1, y + height - rh - 1, mode, clip, false);
            } else {
                // For the fill the right and bottom centres move one pixel in, then the four
                // quadrants are filled and three rectangles cover the top band between the
                // corners, the full-width middle and the bottom band.
                right--;
                bottom--;
                this.fillEllipseQuadrant(layer, left + rw, top + rh, -rw, -rh, mode, clip);
                this.fillEllipseQuadrant(layer, right + rw, top + rh, rw, -rh, mode, clip);
                this.fillEllipseQuadrant(layer, left + rw, bottom + rh, -rw, rh, mode, clip);
                this.fillEllipseQuadrant(layer, right + rw, bottom + rh, rw, rh, mode, clip);

                this.drawRectangleFilled(layer, x + rw + 1, y, width - arcWidth - 1, rh + 1, clip);
                this.drawRectangleFilled(layer, x, y + rh + 1, width, height - arcHeight, clip);
                this.drawRectangleFilled(layer, x + rw + 1, y + height - rh - 1, width - arcWidth - 1, rh + 1,
                        clip);
            }
            // Marks the visible rows from y to y + height, since the straight edges above are
            // drawn with markDirty false.
            this.isRowRangeVisible(this.offscreens[layer], y, y + height);
            return;
        }
        if ((mode & 1) == 0) {
            this.drawRectangleOutline(layer, x, y, width, height, mode, clip);
        } else {
            this.drawRectangleFilled(layer, x, y, width, height, clip);
        }
    }

    protected final void copyAreaTile(int srcLayer, int sx, int sy, int width, int height, int destLayer, int x,
            int y, boolean clip) {
        Viewport viewport = this.offscreens[destLayer];
        // A destination that native operations cannot fully write (its alpha is kept beside the
        // pixels) takes the pixels one by one, with their alpha.
        if (!canUseNativeFill(viewport)) {
            drawTileDefault(srcLayer, sx, sy, width, height, 0, destLayer, x, y, true, clip);
            return;
        }
        // With clip set, the destination is clipped, and the source origin moves by the same
        // amount the destination is trimmed.
        if (clip) {
            short clipX = viewport.clipLeft;
            short clipRight = viewport.clipRight;
            short clipY = viewport.clipTop;
            short clipBottom = viewport.clipBottom;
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
        // Dirty rows are the clipped destination rows y to y + height - 1.
        viewport.dirtyTop = (short) BitUtil.min(viewport.dirtyTop, y);
        viewport.dirtyBottom = (short) BitUtil.max(viewport.dirtyBottom, y + height - 1);
        nativeDisplay.copyAreaNative(this.offscreens[srcLayer].offscreenId, sx, sy, width, height, viewport.offscreenId, x, y);
    }

    /**
     * Draws the source layer scaled into the axis-aligned rectangle given by
     * the points, using 20-bit fixed point steps.
     */
    protected final void drawScaledImage(int srcLayer, int destLayer, ByteSource points, boolean clip) {
        int shift = 20;
        Viewport source = this.offscreens[srcLayer];
        char sourceWidth = source.width;
        char sourceHeight = source.height;
        int x0 = points.readInt(points.getAddress() + 0);
        int y0 = points.readInt(points.getAddress() + 4);
        int x1 = points.readInt(points.getAddress() + 8);
        int y3 = points.readInt(points.getAddress() + 28);
        // scaledWidth and scaledHeight are the source sizes, and stepX and stepY are source pixels
        // per destination pixel, all in 20-bit fixed point. Example: a source 100 wide drawn from
        // x0 0 to x1 199 gives stepX = (100 << 20) / 200 = 524288, half a source pixel per column.
        // Sizes must stay below 2048 for the shift to fit in an int.
        int scaledWidth = sourceWidth << shift;
        int scaledHeight = sourceHeight << shift;
        int stepX = (sourceWidth << shift) / (x1 + 1 - x0);
        int stepY = (sourceHeight << shift) / (y3 + 1 - y0);

        Viewport dest = offscreens[destLayer];
        int destId = dest.offscreenId;
        short clipLeft = dest.clipLeft;
        short clipRight = dest.clipRight;
        short clipTop = dest.clipTop;
        short clipBottom = dest.clipBottom;

        // Left and top clipping only move the start; right and bottom clipping also shrink the
        // scaled source size by one step per cut pixel. Example: x1 199 with clipRight 149 and
        // stepX 524288 subtracts 50 × 524288 from 100 << 20, leaving 75 source columns.
        if (x0 < clipLeft) {
            x0 = clipLeft;
        }
        if (y0 < clipTop) {
            y0 = clipTop;
        }
        if (x1 > clipRight) {
            scaledWidth -= (x1 - clipRight) * stepX;
            x1 = clipRight;
        }
        if (y3 > clipBottom) {
            scaledHeight -= (y3 - clipBottom) * stepY;
            y3 = clipBottom;
        }
        // A clipped area narrower than two columns or two rows is not drawn.
        if (x1 - x0 > 0 && y3 - y0 > 0) {
            this.copyScaled(srcLayer, destLayer, destId, scaledWidth, scaledHeight, x0, y0, x1, y3, stepX, stepY, shift);
        }
    }

    /**
     * Draws the source layer into a trapezoid whose two parallel sides follow
     * one axis, one destination line at a time (20-bit fixed point).
     */
    protected final void drawTrapezoidImage(int srcLayer, int destLayer, ByteSource points, boolean vertical,
            boolean reversed, boolean clip) {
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
        // The reads pick, for each corner order, the main axis crossed by the parallel sides and
        // the low and high edges bounding each span. Vertical means main is x and spans are
        // columns; horizontal means main is y and spans are rows. reversed swaps which source size
        // follows the main axis.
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
        // A trapezoid with no extent along the main axis draws nothing.
        if (mainDelta == 0) {
            return;
        }
        int steps = mainDelta + (forward ? 1 : -1);
        // (lowLast - lowFirst << shift) parses as the difference shifted. In either direction
        // lowPos and highPos start at lowEnd and highEnd, and each line steps them back toward
        // lowStart and highStart, matching line walking back toward mainStart.
        int lowStep = (lowLast - lowFirst << shift) / steps;
        int highStep = (highLast - highFirst << shift) / steps;
        int sourceMainStep = mainLength / steps;
        int lowPos = (forward ? lowLast : lowFirst) << shift;
        int highPos = (forward ? highLast : highFirst) << shift;
        Viewport[] offscreens = this.offscreens;
        Viewport dest = offscreens[destLayer];
        Viewport source = offscreens[srcLayer];
        int offscreenTarget = dest.offscreenId;
        int offscreenSource = source.offscreenId;
        int copyType = copyType(source, dest);
        int line = steps;
        // line runs from steps - 1 down to 0 when forward, or from steps + 1 up to 0 otherwise,
        // and mainCoordinate is mainPos + line.
        while (forward ? --line >= 0 : ++line <= 0) {
            int spanStart = lowPos >> shift;
            int spanDelta = (highPos >> shift) - spanStart;
            // A span with no width is skipped, though lowPos and highPos still advance for the
            // next line.
            if (spanDelta != 0) {
                boolean spanForward = spanDelta > 0;
                // Inside a span the same scheme repeats: spanSteps is the inclusive signed count
                // and column walks from the far end to 0. Example: a span from 20 to 23 gives
                // columns 3, 2, 1, 0, targets 23 down to 20, and with a span source size of 8,
                // source offsets 6, 4, 2, 0.
                int spanSteps = spanDelta + (spanForward ? 1 : -1);
                int sourceMain = sourceMainStep * line >> shift;
                int sourceSpanStep = spanLength / spanSteps;
                int mainCoordinate = mainPos + line;
                int column = spanSteps;
                while (spanForward ? --column >= 0 : ++column <= 0) {
                    int sourceSpan = sourceSpanStep * column >> shift;
                    int sourceX;
                    int sourceY;
                    // When exactly one of vertical and reversed holds, source x follows the main
                    // axis; otherwise the source axes are crossed.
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
                    // With clip set, target pixels outside the clip are skipped.
                    if (clip && (targetX < dest.clipLeft || targetY < dest.clipTop || targetX > dest.clipRight
                            || targetY > dest.clipBottom)) {
                        continue;
                    }
                    // copyType comes from the copyType hook once per call and is handed to
                    // copyPixel for every pixel.
                    copyPixel(offscreenSource, sourceX, sourceY, offscreenTarget, targetX, targetY, copyType);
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
    protected final void drawWarpedImage(int srcLayer, int destLayer, ByteSource points, boolean clip) {
        Viewport dest = offscreens[destLayer];
        Viewport source = offscreens[srcLayer];
        // The destination colour is saved because drawWarpedPixel sets it for every cell; it is
        // restored after the loops.
        int savedColor = dest.color;
        int shift = 20;
        char width = source.width;
        char height = source.height;
        int sourceId = source.offscreenId;
        int copyType = copyType(source, dest);
        int x0 = points.readInt(points.getAddress() + 0);
        int y0 = points.readInt(points.getAddress() + 4);
        int x1 = points.readInt(points.getAddress() + 8);
        int y1 = points.readInt(points.getAddress() + 12);
        int x2 = points.readInt(points.getAddress() + 16);
        int y2 = points.readInt(points.getAddress() + 20);
        int x3 = points.readInt(points.getAddress() + 24);
        int y3 = points.readInt(points.getAddress() + 28);
        // Edge steps are per source row: the left edge moves from corner 3 toward corner 0 and the
        // right edge from corner 2 toward corner 1 over height rows, in 20-bit fixed point. Source
        // width and height must be non-zero for these divisions.
        int leftYStep = (y0 - y3 << shift) / height;
        int rightYStep = (y1 - y2 << shift) / height;
        int leftXStep = (x0 - x3 << shift) / height;
        int rightXStep = (x1 - x2 << shift) / height;
        int[] quad = new int[8];
        int leftY = y3 << shift;
        int rightY = y2 << shift;
        // rowXStep and rowYStep move along one row line from the left edge to the right edge per
        // source column.
        int rowYStep = (rightY - leftY) / width;
        int leftX = x3 << shift;
        int rightX = x2 << shift;
        int rowXStep = (rightX - leftX) / width;
        int row = height;
        // Rows run from height - 1 down to 0 and columns from width - 1 down to 0, starting at the
        // bottom-right corner x2, y2. Each cell lies between the current row line and the next one
        // toward the top edge.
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
            // Seeds the right boundary of the first cell from the right edge on both row lines.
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
                // The last cell's left boundary becomes this cell's right one before the new left
                // is computed: corners 0 and 6 are left, 2 and 4 right, 0 and 2 on the next row
                // line, 4 and 6 on the current one.
                quad[2] = quad[0];
                quad[3] = quad[1];
                quad[4] = quad[6];
                quad[5] = quad[7];
                quad[0] = previousNextX >> shift;
                quad[1] = previousNextY >> shift;
                quad[6] = previousX >> shift;
                quad[7] = previousY >> shift;
                // drawWarpedPixel paints source pixel column, row into this cell.
                drawWarpedPixel(sourceId, column, row, destLayer, quad, copyType, clip);
                currentX = previousX;
                nextX = previousNextX;
                currentY = previousY;
                nextY = previousNextY;
            }
            // The next row line becomes the current one, together with its per-column steps.
            leftY = nextLeftY;
            rightY = nextRightY;
            rowYStep = nextRowYStep;
            leftX = nextLeftX;
            rightX = nextRightX;
            rowXStep = nextRowXStep;
        }
        this.setColor(destLayer, savedColor);
    }

    protected final void fillQuadrilateral(int layer, ByteSource points, boolean clip) {
        int x0 = points.readInt(points.getAddress() + 0);
        int y0 = points.readInt(points.getAddress() + 4);
        int x1 = points.readInt(points.getAddress() + 8);
        int y1 = points.readInt(points.getAddress() + 12);
        int x2 = points.readInt(points.getAddress() + 16);
        int y2 = points.readInt(points.getAddress() + 20);
        int x3 = points.readInt(points.getAddress() + 24);
        int y3 = points.readInt(points.getAddress() + 28);

        // All four x equal: the quad is a vertical line or, if all y match too, one pixel. The
        // line cases pass markDirty false, leaving rows to callers such as drawPolygon, which
        // marks them through isRegionVisible first.
        if (x0 == x1 && x2 == x3 && x1 == x2) {
            int minY = BitUtil.min(BitUtil.min(BitUtil.min(y0, y1), y2), y3);
            int maxY = BitUtil.max(BitUtil.max(BitUtil.max(y0, y1), y2), y3);
            if (maxY == minY) {
                this.drawPixelClipped(layer, x0, y0, this.offscreens[layer].color, clip);
            } else {
                this.drawVerticalLine(layer, x0, minY, maxY, 0, clip, false);
            }
            return;
        }
        // All four y equal: a horizontal line or a single pixel, handled the same way.
        if (y0 == y1 && y2 == y3 && y1 == y2) {
            int minX = BitUtil.min(BitUtil.min(BitUtil.min(x0, x1), x2), x3);
            int maxX = BitUtil.max(BitUtil.max(BitUtil.max(x0, x1), x2), x3);
            if (maxX == minX) {
                this.drawPixelClipped(layer, x0, y0, this.offscreens[layer].color, clip);
            } else {
                this.drawHorizontalLine(layer, minX, maxX, y0, 0, clip, false);
            }
            return;
        }
        // An axis-aligned rectangle in this corner order becomes an inclusive fill: the sizes get
        // + 1 and a negative direction swaps the start. Example: x0 10 and x1 4 give moveX 6,
        // startX 4 and width 7, columns 4 to 10.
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
            this.drawRectangleFilled(layer, startX, startY, moveX + 1, moveY + 1, clip);
            return;
        }
        // Every other shape goes to PolygonFiller with 8 ints.
        PolygonFiller.fill(this, layer, points, 8, clip);
    }

    protected final boolean fillPolygon(int layer, ByteSource points, int count, boolean clip) {
        // 6 ints is a triangle and 8 a quadrilateral. Larger polygons are refused with false
        // beyond twice getFillPolygonMaxEdges() ints.
        if (count == 6) {
            this.fillTriangle(layer, points, clip);
        } else if (count == 8) {
            this.fillQuadrilateral(layer, points, clip);
        } else {
            if (count > getFillPolygonMaxEdges() * 2) {
                return false;
            }
            PolygonFiller.fill(this, layer, points, count, clip);
        }
        return true;
    }

    protected final void fillTriangle(int layer, ByteSource points, boolean clip) {
        int x0 = points.readInt(points.getAddress() + 0);
        int y0 = points.readInt(points.getAddress() + 4);
        int x1 = points.readInt(points.getAddress() + 8);
        int y1 = points.readInt(points.getAddress() + 12);
        int x2 = points.readInt(points.getAddress() + 16);
        int y2 = points.readInt(points.getAddress() + 20);

        // Degenerate triangles collapse to a vertical line, a horizontal line or a single pixel as
        // in fillQuadrilateral; only real triangles reach PolygonFiller.
        if (x0 == x1 && x1 == x2) {
            int minY = BitUtil.min(BitUtil.min(y0, y1), y2);
            int maxY = BitUtil.max(BitUtil.max(y0, y1), y2);
            if (maxY == minY) {
                this.drawPixelClipped(layer, x0, y0, this.offscreens[layer].color, clip);
            } else {
                this.drawVerticalLine(layer, x0, minY, maxY, 0, clip, false);
            }
            return;
        }
        if (y0 == y1 && y1 == y2) {
            int minX = BitUtil.min(BitUtil.min(x0, x1), x2);
            int maxX = BitUtil.max(BitUtil.max(x0, x1), x2);
            if (maxX == minX) {
                this.drawPixelClipped(layer, x0, y0, this.offscreens[layer].color, clip);
            } else {
                this.drawHorizontalLine(layer, minX, maxX, y0, 0, clip, false);
            }
            return;
        }
        PolygonFiller.fill(this, layer, points, 6, clip);
    }

    protected final void drawPolygonOutline(int layer, ByteSource points, int count, int mode,
            boolean clip) {
        // Walks backward from the second-to-last vertex, each time joining vertex i + 1 to vertex
        // i; (count - 4 << 2) is that vertex's byte offset. Example: count 6, three vertices,
        // draws 2 to 1, then 1 to 0, and the closing line below draws 0 to 2.
        for (int address = points.getAddress() + (count - 4 << 2); address >= points.getAddress(); address -= 8) {
            this.drawLineNormalized(layer, points.readInt(address + 8), points.readInt(address + 12),
                    points.readInt(address), points.readInt(address + 4), mode, clip);
        }
        int base = points.getAddress();
        int x1 = points.readInt(base);
        int y1 = points.readInt(base + 4);
        // last is the byte offset of the final vertex, count - 2 ints in.
        int last = points.getAddress() + (count - 2 << 2);
        this.drawLineNormalized(layer, x1, y1, points.readInt(last), points.readInt(last + 4), mode, clip);
    }

    public static void drawArcSpan(DisplayDriver driver, Viewport viewport, int centerX, int startOffset, int endOffset,
            int x, int y, boolean endReached, boolean startReached, boolean reversed, int mode, boolean clip,
            int phase) {
        // Each row span starts at x and ends at the end offset, the start offset or the centre
        // column, depending on which arc limit the row has passed and on reversed; mode and phase
        // are not used.
        int nativeColor = viewport.color;
        int offscreen = viewport.offscreenId;
        if (endReached && !reversed) {
            driver.fillSpanWithColor(viewport, offscreen, x, centerX + endOffset, y, nativeColor, clip);
        } else if (startReached && reversed) {
            driver.fillSpanWithColor(viewport, offscreen, x, centerX + startOffset, y, nativeColor, clip);
        } else {
            driver.fillSpanWithColor(viewport, offscreen, x, centerX, y, nativeColor, clip);
        }
    }

    /**
     * Fills one quadrant of an elliptical arc with the midpoint algorithm,
     * limited by the start and end points of the arc.
     */
    private void fillArcQuadrant(int layer, int centerX, int centerY, int radiusX, int radiusY, int startX,
            int startY, int endX, int endY, boolean counterClockwise, int mode, boolean clip) {
        // radiusX and radiusY keep their signs from fillArc, and signX, signY pick the quadrant; x
        // and y below are unsigned distances from the centre.
        int signX = radiusX >= 0 ? 1 : -1;
        int signY = radiusY > 0 ? 1 : -1;
        Viewport viewport = offscreens[layer];
        int nativeColor = viewport.color;
        int offscreen = viewport.offscreenId;
        int x = 0;
        int y = radiusY * signY;
        // Squares are taken as int products and then widened; the decision terms after them are
        // long.
        long rx2 = radiusX * radiusX;
        long twoRx2 = 2L * rx2;
        long ry2 = radiusY * radiusY;
        long twoRy2 = 2L * ry2;
        // Same midpoint decision as fillEllipseQuadrant with radiusY * signY as the positive
        // radius: region 1 runs while dx < dy and steps x every pass, region 2 steps y every pass
        // until y drops below 0.
        long decision = ry2 - rx2 * radiusY * signY + (rx2 >> 2);
        long dx = 0L;
        long dy = twoRx2 * radiusY * signY;
        int phase = 0;
        // hasStart and hasEnd say whether the arc's start or end point lies strictly inside this
        // quadrant, and exactly one of them makes it oneSided. The divisions by startY and endY
        // below only run when these hold, so none divides by zero; the offsets test for zero
        // themselves.
        boolean hasStart = startY * signY > 0 && startX * signX > 0;
        boolean hasEnd = endY * signY > 0 && endX * signX > 0;
        boolean oneSided = hasStart ^ hasEnd;
        LayerBlockOperation painter = new DefaultArcSpanPainter(this);
        int quadrantSign = signX * signY;
        while (dx < dy) {
            int rowY = centerY + signY * y;
            // startOffset and endOffset are the x offsets, on this row, of the rays from the
            // centre through the start and end points.
            int startNumerator = signY * y * startX;
            int endNumerator = signY * y * endX;
            boolean beforeStart = hasStart && x * quadrantSign <= y * startX / startY;
            boolean afterEnd = hasEnd && x * quadrantSign >= y * endX / endY;
            int startOffset = startY == 0 ? 0 : startNumerator / startY;
            int endOffset = endY == 0 ? 0 : endNumerator / endY;
            // When counterClockwise or oneSided holds, a row is painted if exactly one of
            // beforeStart and afterEnd is true; otherwise only if both or neither are.
            if ((beforeStart != afterEnd) == (counterClockwise || oneSided)) {
                painter.paint(this, viewport, centerX, startOffset, endOffset, centerX + x * signX, rowY, afterEnd,
                        beforeStart, quadrantSign < 0, mode, clip, phase);
            }
            // For fills the span between the two ray offsets is filled too; outside the case of
            // both limits with a clockwise arc, the ray not in play is set to offset 0, the centre
            // column, by the quadrant's sign.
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
                    fillSpanWithColor(viewport, offscreen, centerX + endOffset, centerX + startOffset, rowY, nativeColor,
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
        // Region 2's decision is rebuilt from the values region 1 ended with, as in
        // fillEllipseQuadrant.
        long decision2 = decision + (3L * (rx2 - ry2) / 2L - (dx + dy) >> 1);
        while (y >= 0) {
            int rowY = centerY + signY * y;
            int startNumerator = signY * y * startX;
            int endNumerator = signY * y * endX;
            // Region 2 compares the row with the limit points' y values directly instead of
            // through the slope.
            boolean beforeStart = hasStart && y * quadrantSign > startY * signX;
            boolean afterEnd = hasEnd && y * quadrantSign < endY * signX;
            int startOffset = startY == 0 ? 0 : startNumerator / startY;
            int endOffset = endY == 0 ? 0 : endNumerator / endY;
            if ((beforeStart != afterEnd) == (counterClockwise || oneSided)) {
                painter.paint(this, viewport, centerX, startOffset, endOffset, centerX + x * signX, rowY, afterEnd,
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
                    fillSpanWithColor(viewport, offscreen, centerX + endOffset, centerX + startOffset, rowY, nativeColor,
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
     * Fills one quadrant of an ellipse with the midpoint algorithm; the signs
     * of the radii select the quadrant.
     */
    private void fillEllipseQuadrant(int layer, int centerX, int centerY, int radiusX, int radiusY, int mode,
            boolean clip) {
        // x and y are signed offsets: y starts at radiusY and moves toward 0 by signY, x moves
        // away from 0 by signX, so the signs of the radii decide the quadrant.
        int x = 0;
        int y = radiusY;
        // Squares are computed as int products and widened; the decision values are long so the
        // scaled terms have room.
        long rx2 = radiusX * radiusX;
        long twoRx2 = 2L * rx2;
        long ry2 = radiusY * radiusY;
        long twoRy2 = 2L * ry2;
        int signX = radiusX > 0 ? 1 : -1;
        int signY = radiusY > 0 ? 1 : -1;
        // The decision starts at ry² - rx²·|ry| + rx²/4, the region-1 midpoint test where the
        // slope is shallower than 1. Example radii 4 and 2: rx² 16 and ry² 4 give decision 4 - 32
        // + 4 = -24, with dx 0 and dy 64.
        long decision = ry2 - rx2 * radiusY * signY + (rx2 >> 2);
        long dx = 0L;
        long dy = twoRx2 * radiusY * signY;
        Viewport viewport = offscreens[layer];
        int phase = 0;
        LayerOperation painter = new LayerDrawOperation(this);
        // Each pass paints from the current edge x to the centre on the current row, so a row is
        // painted again as x grows; region 1 ends once dx reaches dy.
        while (dx < dy) {
            painter.paint(this, viewport, centerX + x, centerX, centerY + y, mode, clip, phase);
            if (decision > 0L) {
                y -= signY;
                dy -= twoRx2;
                decision -= dy;
            }
            x += signX;
            dx += twoRy2;
            decision += ry2 + dx;
        }
        // Region 2's decision is derived from region 1's final values; the loop then steps y every
        // pass until it crosses the centre row.
        long decision2 = decision + (3L * (rx2 - ry2) / 2L - (dx + dy) >> 1);
        while (signY * y >= 0) {
            painter.paint(this, viewport, centerX + x, centerX, centerY + y, mode, clip, phase);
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

    public static void drawEllipseSpan(DisplayDriver driver, Viewport viewport, int x1, int x2, int y, int mode,
            boolean clip, int phase) {
        // mode and phase are ignored; the span is always solid, clipped when clip is set, and
        // marks no rows.
        driver.fillSpanWithColor(viewport, viewport.offscreenId, x1, x2, y, viewport.color, clip);
    }

    public static void drawEllipsePoint(DisplayDriver driver, Viewport viewport, int x, int centerX, int y, int mode,
            boolean clip, int phase) {
        int nativeColor = viewport.color;
        int offscreen = viewport.offscreenId;
        int visible;
        // In dotted mode phases 0 and 1 draw and 2 and 3 skip, as in the line helpers; the point
        // goes through the clip-checking drawPixel and marks no rows.
        if ((mode & 2) != 0) {
            visible = 3 >>> phase & 1;
        } else {
            visible = 1;
        }
        if (visible != 0) {
            driver.drawPixel(viewport, offscreen, x, y, nativeColor, clip);
        }
    }

    public void fillSpanWithColor(Viewport viewport, int offscreen, int x1, int x2, int y, int nativeColor,
            boolean clip) {
        // Same ordering and inclusive clipping as drawHorizontalLine, but with an explicit
        // offscreen and colour and without marking dirty rows.
        if (x1 > x2) {
            int swap = x2;
            x2 = x1;
            x1 = swap;
        }
        if (clip) {
            if (y < viewport.clipTop || y > viewport.clipBottom) {
                return;
            }
            short clipX1 = viewport.clipLeft;
            short clipX2 = viewport.clipRight;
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
        if (canUseNativeFill(viewport)) {
            nativeDisplay.fillRectNative(offscreen, x1, y, x2, y, nativeColor);
        } else {
            for (; x1 <= x2; x1++) {
                this.drawPixelNative(viewport, offscreen, x1, y, nativeColor);
            }
        }
    }

    /**
     * Fills an elliptical arc quadrant by quadrant, marking the touched rows
     * as dirty.
     */
    private void fillArc(int layer, int centerX, int centerY, int radiusX, int radiusY, int angle1,
            int angle2, int mode, boolean clip) {
        // p1 and p2 are the points at angle1 and angle2 on the ellipse, relative to the centre; y
        // is negated because screen y grows downward. Example: angle 90 with radiusY 10 gives p1X
        // 0 and p1Y -10, above the centre.
        double startRadians = angle1 * Math.PI / 180.0;
        double endRadians = angle2 * Math.PI / 180.0;
        int p1X = (int) (Math.cos(startRadians) * radiusX);
        int p2X = (int) (Math.cos(endRadians) * radiusX);
        int p1Y = (int) (-Math.sin(startRadians) * radiusY);
        int p2Y = (int) (-Math.sin(endRadians) * radiusY);
        Viewport viewport = offscreens[layer];
        // clip1 keeps clipping only when this quadrant's box reaches or passes a clip edge; a
        // quadrant wholly inside is drawn unclipped.
        boolean clip1 = clip && (viewport.clipLeft > centerX || viewport.clipRight <= centerX + radiusX || viewport.clipTop > centerY
                || viewport.clipBottom <= centerY + radiusY);
        // lowerTop to lowerBottom is the lower half's row band inside the clip, marked dirty by
        // whichever lower quadrant draws.
        short lowerTop = (short) BitUtil.max(centerY, viewport.clipTop);
        short lowerBottom = (short) BitUtil.min(centerY + radiusY, viewport.clipBottom);
        // First block: offsets right of and below the centre. If either limit point lies in it,
        // fillArcQuadrant draws the partial quadrant; otherwise the angle test decides whether it
        // is filled whole. The next three blocks repeat this for left-below, right-above and
        // left-above.
        if (p1X > 0 && p1Y > 0 || p2X > 0 && p2Y > 0) {
            // counterClockwise is passed as true when angle1 is below angle2.
            this.fillArcQuadrant(layer, centerX, centerY, radiusX, radiusY, p1X, p1Y, p2X, p2Y,
                    angle1 - angle2 < 0, mode, clip1);
            this.updateDirtyRows(viewport, lowerTop, lowerBottom);
        } else if (angle2 <= 315 && angle1 <= angle2) {
            this.fillEllipseQuadrant(layer, centerX, centerY, radiusX, radiusY, mode, clip1);
            this.updateDirtyRows(viewport, lowerTop, lowerBottom);
        }

        boolean clip2 = clip && (viewport.clipLeft > centerX - radiusX || viewport.clipRight <= centerX || viewport.clipTop > centerY
                || viewport.clipBottom <= centerY + radiusY);
        if (p1X < 0 && p1Y > 0 || p2X < 0 && p2Y > 0) {
            this.fillArcQuadrant(layer, centerX, centerY, -radiusX, radiusY, p1X, p1Y, p2X, p2Y,
                    angle1 - angle2 < 0, mode, clip2);
            this.updateDirtyRows(viewport, lowerTop, lowerBottom);
        } else if (angle2 < 225 && angle1 <= angle2 || angle1 > 225 && (angle2 < 225 || angle2 >= angle1)) {
            this.fillEllipseQuadrant(layer, centerX, centerY, -radiusX, radiusY, mode, clip2);
            this.updateDirtyRows(viewport, lowerTop, lowerBottom);
        }

        boolean clip3 = clip && (viewport.clipLeft > centerX || viewport.clipRight <= centerX + radiusX
                || viewport.clipTop > centerY - radiusY || viewport.clipBottom <= centerY);
        short upperTop = (short) BitUtil.max(centerY - radiusY, viewport.clipTop);
        short upperBottom = (short) BitUtil.min(centerY, viewport.clipBottom);
        if (p1X > 0 && p1Y < 0 || p2X > 0 && p2Y < 0) {
            this.fillArcQuadrant(layer, centerX, centerY, radiusX, -radiusY, p1X, p1Y, p2X, p2Y,
                    angle1 - angle2 < 0, mode, clip3);
            this.updateDirtyRows(viewport, upperTop, upperBottom);
        } else if (angle1 >= 45 && (angle2 >= angle1 || angle2 <= 45) || angle1 == angle2 && angle1 == 0) {
            this.fillEllipseQuadrant(layer, centerX, centerY, radiusX, -radiusY, mode, clip3);
            this.updateDirtyRows(viewport, upperTop, upperBottom);
        }

        boolean clip4 = clip && (viewport.clipLeft > centerX - radiusX || viewport.clipRight <= centerX
                || viewport.clipTop > centerY - radiusY || viewport.clipBottom <= centerY);
        if (p1X < 0 && p1Y < 0 || p2X < 0 && p2Y < 0) {
            this.fillArcQuadrant(layer, centerX, centerY, -radiusX, -radiusY, p1X, p1Y, p2X, p2Y,
                    angle1 - angle2 < 0, mode, clip4);
            this.updateDirtyRows(viewport, upperTop, upperBottom);
        } else if (angle2 < 135 && angle1 <= angle2 || angle1 > 135 && (angle2 < 135 || angle2 >= angle1)) {
            this.fillEllipseQuadrant(layer, centerX, centerY, -radiusX, -radiusY, mode, clip4);
            this.updateDirtyRows(viewport, upperTop, upperBottom);
        }
    }

    protected final int adjustStep(int x2, int x1, int shift) {
        // Extends delta by one unit of 1 << shift in its own direction, giving an inclusive
        // count. Example: shift 0 turns delta 5 into 6 and -5 into -6, while 0 stays 0.
        int delta = x2 - x1;
        int adjust = 0;

        if (delta < 0) {
            adjust = -1 << shift;
        } else if (delta > 0) {
            adjust = 1 << shift;
        }

        return delta + adjust;
    }

    private int findFlyingImage(int layer) {
        // Searches by backgroundLayer from the end of the table; returns -1 when there is no match.
        PenState[] images = this.flyingImages;
        int index = images.length;

        while (--index >= 0) {
            PenState image = images[index];
            if (image != null && image.backgroundLayer == layer) {
                return index;
            }
        }
        return -1;
    }

    private void drawLineNormalized(int layer, int x1, int y1, int x2, int y2, int mode, boolean clip) {
        // Endpoints are ordered by y so a segment is always passed top point first, whichever way
        // the polygon walks it.
        if (y1 > y2) {
            int swapX = x1;
            int swapY = y1;
            x1 = x2;
            y1 = y2;
            x2 = swapX;
            y2 = swapY;
        }
        if (offscreens[layer].hasBrush()) {
            shapeRenderer.drawLine(layer, x1, y1, x2, y2, mode, clip);
        } else {
            getDrawCommands().drawLine(layer, x1, y1, x2, y2, mode, clip);
        }
    }

    private int allocateOffscreenSlot() {
        // The Viewport is created before the search, even when no slot turns out to be free.
        Viewport viewport = this.createOffscreen();
        Viewport[] offscreens = this.offscreens;
        int length = offscreens.length;
        int slot = -1;

        while (++slot < length) {
            if (offscreens[slot] == null) {
                offscreens[slot] = viewport;
                return slot;
            }
        }

        int maxOffscreens = nativeDisplay.getMaxOffscreens();
        // A full table doubles unless the backend limit is reached, tested as length + 1 against
        // the limit. Example: limit 8 with 5 slots grows to 10, while limit 6 with 5 slots returns
        // NO_FREE_SLOT. The new Viewport goes at the old length, the first new slot.
        if (maxOffscreens != -1 && length + 1 >= maxOffscreens) {
            return NO_FREE_SLOT;
        }
        // The field is replaced here, so earlier references to the array miss the new slots.
        System.arraycopy(offscreens, 0, this.offscreens = new Viewport[length << 1], 0, length);
        this.offscreens[length] = viewport;
        return length;
    }

    private void releaseOffscreen(int layer) {
        // release runs before the slot is emptied; a free slot throws NullPointerException here.
        this.offscreens[layer].release();
        this.offscreens[layer] = null;
    }

    private void waitForFlush() {
        // At most one backend wait per flush: the flag is cleared right after waitFlush returns.
        if (BitUtil.hasFlag(this.driverFlags, FLAG_FLUSH_PENDING)) {
            this.nativeDisplay.waitFlush();
            this.driverFlags = BitUtil.clearFlag(this.driverFlags, FLAG_FLUSH_PENDING);
        }
    }

    private com.fenreren.display.drawing.BasicDrawCommands getDrawCommands() {
        // The shared SoftPrimitiveDrawer singleton is pointed at this driver before the default
        // commands are returned, so calls through them act on this driver until another sets it.
        com.fenreren.display.drawing.SoftPrimitiveDrawer.getInstance().display = this;
        return getDefaultDrawCommands();
    }

    public static com.fenreren.display.drawing.BasicDrawCommands getDefaultDrawCommands() {
        // Returns the DrawerFactory singleton; no driver is attached here, unlike getDrawCommands.
        return DrawerFactory.getInstance();
    }

}
