package com.fenreren.selroTra;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.selroTra.ByteAccess;
import com.platform.output.text.device.PixelSink;

/**
 * Holds a fixed set of PatternWalker slots over one PixelSink, plus a text cursor that is mirrored
 * into that sink.
 */
public class BufferManager extends GraphicsPipeBase {
    public static final int NONE = -1;
    public static final boolean ENABLED = false;

    public PixelSink owner;
    public PatternWalker[] slots;
    public boolean hasSpace;
    public boolean isFull;
    public boolean isEmpty;
    public int lastFree;
    public int usedCount;
    public int cursorX;
    public int cursorY;

    public BufferManager(PixelSink owner, int size) {
        this.owner = owner;
        // With a size of 0 or less the table is empty; marking the manager full makes copyRegion
        // return NONE before it touches the array.
        if (size > 0) {
            slots = new PatternWalker[size];
            isFull = false;
            isEmpty = true;
            PatternWalker[] arr = slots;
            int i = size;
            // Slots are filled from the highest index down to 0.
            while (--i >= 0) {
                arr[i] = new PatternWalker(owner);
            }
        } else {
            slots = new PatternWalker[0];
            isFull = true;
            isEmpty = false;
        }
        lastFree = 0;
        usedCount = 0;
    }

    @Override
    public boolean isReady() {
        if (super.isReady()) {
            owner.prepare();
            return true;
        }
        return false;
    }

    @Override
    public void reset() {
        super.reset();
        owner.reset();
        PatternWalker[] arr = slots;
        int i = arr.length;
        while (--i >= 0) {
            arr[i].reset();
        }
    }

    @Override
    public int getLayerState(int layer) {
        return owner.getWidth();
    }

    @Override
    public int getLayerHeight(int layer) {
        return owner.getHeight();
    }

    @Override
    public int getLayerDepth(int layer) {
        return cursorX;
    }

    @Override
    public int getLayerLength(int layer) {
        return cursorY;
    }

    @Override
    public void clearLayer(int layer) {
        owner.clear();
    }

    @Override
    public void hideLayer(int layer) {
        owner.hide();
    }

    @Override
    public void showLayer(int layer) {
        owner.show();
    }

    @Override
    public int getLayerOrder(int layer) {
        return owner.getOrder();
    }

    @Override
    public int getLayerOffset(int layer) {
        return owner.getOffset();
    }

    @Override
    public boolean isLayerLocked(int layer) {
        return owner.isLocked();
    }

    @Override
    public boolean isLayerVisible(int layer) {
        return owner.isVisible();
    }

    @Override
    public int getLayerAlpha(int layer) {
        return owner.getStride();
    }

    @Override
    public int getLayerPixel(int layer, int index) {
        return owner.getPixel(index);
    }

    @Override
    public void fillLayer(int layer, int x, int y) {
        setCursor(x, y);
    }

    @Override
    public void setLayerAlpha(int layer, int value) {
        owner.setAlpha(value);
    }

    @Override
    public void setLayerOrigin(int layer, int value) {
        owner.setOrigin(value);
    }

    @Override
    public void setLayerFlag(int layer, boolean enabled) {
        owner.setFlag(enabled);
    }

    /**
     * The sink is unlocked in either case; only true also freezes the layer.
     */
    @Override
    public void setLayerLocked(int layer, boolean value) {
        owner.unlock();
        if (value) {
            freezeLayer(layer);
        }
    }

    @Override
    public void drawChars(int layer, int x, int y, char[] chars, int start, int count, boolean append) {
        drawBytes(layer, x, y, ByteAccess.wrap(chars), start, count, append);
    }

    /**
     * Only an append moves the cursor; a plain draw leaves it where it was.
     */
    @Override
    public void drawBytes(int layer, int x, int y, ByteSource source, int start, int count, boolean append) {
        owner.drawBytes(x, y, source, start, count);
        if (append) {
            advanceCursor(layer, x, y, count);
        }
    }

    @Override
    public void moveLayer(int layer, int value) {
        owner.setColor(value);
    }

    /**
     * Every slot gets its advanceIfDue call even after one reports true; the sink is flushed at
     * most once.
     */
    @Override
    public void thawLayer(int layer) {
        PatternWalker[] arr = slots;
        boolean advanced = false;
        int i = arr.length;
        while (--i >= 0) {
            if (arr[i].advanceIfDue()) {
                advanced = true;
            }
        }
        if (advanced) {
            freezeLayer(layer);
        }
    }

    /**
     * Claims a free slot for the rectangle and returns its index, or NONE when every slot is taken
     * or the rectangle overlaps a configured slot.
     */
    @Override
    public int copyRegion(int layer, int startX, int startY, int endX, int endY, int width, int height) {
        if (isFull) {
            return NONE;
        }
        PatternWalker[] arr = slots;
        int free = lastFree;
        int len = arr.length;
        int i = len;

        while (--i >= 0) {
            PatternWalker w = arr[i];
            if (!w.configured) continue;
            // if overlaps w.minX,w.minY,w.maxX,w.maxY
            if (endY >= w.minY && startY <= w.maxY && endX >= w.minX && startX <= w.maxX) {
                return NONE;
            }
        }

        int result = free;
        arr[free].configure(startX, startY, endX, endY, width, height);

        // Picks the highest-indexed unconfigured slot as the next one to hand out; if none is
        // found, lastFree keeps its value and isFull blocks the next claim.
        int j;
        for (j = len; --j >= 0;) {
            if (!arr[j].configured) {
                free = j;
                break;
            }
        }
        lastFree = free;
        usedCount++;
        // With 3 slots, the third successful claim sets isFull.
        isFull = (usedCount == len);
        isEmpty = false;
        return result;
    }

    @Override
    public boolean isInside(int layer, int index) {
        return slots[index].start();
    }

    /**
     * Stops the slot but keeps it counted as used; setLayerPosition is the call that releases it.
     */
    @Override
    public void setLayerSize(int layer, int index) {
        slots[index].stop();
    }

    /**
     * Releases the slot and makes it the next one copyRegion hands out.
     */
    @Override
    public void setLayerPosition(int layer, int index) {
        slots[index].stop();
        lastFree = index;
        usedCount--;
        isEmpty = (usedCount == 0);
        isFull = false;
    }

    @Override
    public boolean drawCharsClipped(int layer, int index, char[] chars, int start, int count, boolean append, boolean wrap) {
        return drawBytesClipped(layer, index, ByteAccess.wrap(chars), start, count, append, wrap);
    }

    @Override
    public boolean drawBytesClipped(int layer, int index, ByteSource source, int start, int count, boolean append, boolean wrap) {
        return slots[index].setPixels(source, start, count, append, wrap);
    }

    @Override
    public void blitLayer(int layer, int index, int style) {
        slots[index].setInterval(style);
    }

    @Override
    public void freezeLayer(int layer) {
        // Skips the moveTo when the cursor is already at the origin; the flush always happens.
        if (cursorX != 0 || cursorY != 0) {
            setCursor(0, 0);
        }
        owner.flush();
    }

    /**
     * Freezing first puts the cursor at (0, 0); the branches below then place it again.
     */
    private void advanceCursor(int layer, int x, int y, int count) {
        PixelSink p = owner;
        freezeLayer(layer);
        // At width 20, x=15 with count 5 reaches 20, so the cursor goes to column 0 of the next
        // row; past the last row it stays at (0, 0). Otherwise it goes to the column after the text.
        if (x + count >= p.getWidth()) {
            y++;
            if (y < p.getHeight()) {
                setCursor(0, y);
            }
        } else {
            setCursor(x + count, y);
        }
    }

    private void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        owner.moveTo(x, y);
    }
}
