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

    public PixelSink sink;
    public PatternWalker[] slots;
    public boolean hasSpace;
    public boolean isFull;
    public boolean isEmpty;
    public int nextFree;
    public int usedCount;
    public int cursorX;
    public int cursorY;

    public BufferManager(PixelSink sink, int slotCount) {
        this.sink = sink;
        // With a slotCount of 0 or less the table is empty; marking the manager full makes
        // createScroll return NONE before it touches the array.
        if (slotCount > 0) {
            slots = new PatternWalker[slotCount];
            isFull = false;
            isEmpty = true;
            int i = slotCount;
            // Slots are filled from the highest index down to 0.
            while (--i >= 0) {
                slots[i] = new PatternWalker(sink);
            }
        } else {
            slots = new PatternWalker[0];
            isFull = true;
            isEmpty = false;
        }
        nextFree = 0;
        usedCount = 0;
    }

    @Override
    public boolean prepare() {
        if (super.prepare()) {
            sink.prepare();
            return true;
        }
        return false;
    }

    @Override
    public void reset() {
        super.reset();
        sink.reset();
        int i = slots.length;
        while (--i >= 0) {
            slots[i].reset();
        }
    }

    @Override
    public int getWidth(int layer) {
        return sink.getWidth();
    }

    @Override
    public int getHeight(int layer) {
        return sink.getHeight();
    }

    @Override
    public int getCursorPositionX(int layer) {
        return cursorX;
    }

    @Override
    public int getCursorPositionY(int layer) {
        return cursorY;
    }

    @Override
    public void showCursor(int layer) {
        sink.showCursor();
    }

    @Override
    public void hideCursor(int layer) {
        sink.hideCursor();
    }

    @Override
    public void blinkCursor(int layer) {
        sink.blinkCursor();
    }

    @Override
    public int getBacklight(int layer) {
        return sink.getBacklight();
    }

    @Override
    public int getContrast(int layer) {
        return sink.getContrast();
    }

    @Override
    public boolean hasBacklight(int layer) {
        return sink.hasBacklight();
    }

    @Override
    public boolean isColor(int layer) {
        return sink.isColor();
    }

    @Override
    public int getNumberOfColors(int layer) {
        return sink.getNumberOfColors();
    }

    @Override
    public int getColor(int layer, int position) {
        return sink.getColor(position);
    }

    @Override
    public void setCursorPosition(int layer, int x, int y) {
        setCursor(x, y);
    }

    @Override
    public void setBacklight(int layer, int level) {
        sink.setBacklight(level);
    }

    @Override
    public void setContrast(int layer, int level) {
        sink.setContrast(level);
    }

    @Override
    public void backlightOn(int layer, boolean on) {
        sink.backlightOn(on);
    }

    /**
     * The sink is cleared in either case; only true also flushes the display.
     */
    @Override
    public void clear(int layer, boolean flush) {
        sink.clear();
        if (flush) {
            flushDisplay(layer);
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
        sink.drawBytes(x, y, source, start, count);
        if (append) {
            advanceCursor(layer, x, y, count);
        }
    }

    @Override
    public void setColor(int layer, int color) {
        sink.setColor(color);
    }

    /**
     * Every slot gets its advanceIfDue call even after one reports true; the sink is flushed at
     * most once.
     */
    @Override
    public void moveScrolls(int layer) {
        boolean advanced = false;
        int i = slots.length;
        while (--i >= 0) {
            if (slots[i].advanceIfDue()) {
                advanced = true;
            }
        }
        if (advanced) {
            flushDisplay(layer);
        }
    }

    /**
     * Claims a free slot for the rectangle and returns its index, or NONE when every slot is taken
     * or the rectangle overlaps a configured slot.
     */
    @Override
    public int createScroll(int layer, int minX, int minY, int maxX, int maxY, int mode, int interval) {
        if (isFull) {
            return NONE;
        }
        int free = nextFree;
        int len = slots.length;
        int i = len;

        while (--i >= 0) {
            PatternWalker w = slots[i];
            if (!w.configured) continue;
            // if overlaps w.minX,w.minY,w.maxX,w.maxY
            if (maxY >= w.minY && minY <= w.maxY && maxX >= w.minX && minX <= w.maxX) {
                return NONE;
            }
        }

        int result = free;
        slots[free].configure(minX, minY, maxX, maxY, mode, interval);

        // Picks the highest-indexed unconfigured slot as the next one to hand out; if none is
        // found, nextFree keeps its value and isFull blocks the next claim.
        int j;
        for (j = len; --j >= 0;) {
            if (!slots[j].configured) {
                free = j;
                break;
            }
        }
        nextFree = free;
        usedCount++;
        // With 3 slots, the third successful claim sets isFull.
        isFull = (usedCount == len);
        isEmpty = false;
        return result;
    }

    @Override
    public boolean startScroll(int layer, int slot) {
        return slots[slot].start();
    }

    /**
     * Stops the slot but keeps it counted as used; deleteScroll is the call that releases it.
     */
    @Override
    public void stopScroll(int layer, int slot) {
        slots[slot].stop();
    }

    /**
     * Releases the slot and makes it the next one createScroll hands out.
     */
    @Override
    public void deleteScroll(int layer, int slot) {
        slots[slot].stop();
        nextFree = slot;
        usedCount--;
        isEmpty = (usedCount == 0);
        isFull = false;
    }

    @Override
    public boolean setData(int layer, int slot, char[] chars, int start, int count, boolean replace, boolean keep) {
        return setData(layer, slot, ByteAccess.wrap(chars), start, count, replace, keep);
    }

    @Override
    public boolean setData(int layer, int slot, ByteSource source, int start, int count, boolean replace, boolean keep) {
        return slots[slot].setPixels(source, start, count, replace, keep);
    }

    @Override
    public void updateScrollWait(int layer, int slot, int interval) {
        slots[slot].setInterval(interval);
    }

    @Override
    public void flushDisplay(int layer) {
        // Skips the cursor move when the cursor is already at the origin; the flush always happens.
        if (cursorX != 0 || cursorY != 0) {
            setCursor(0, 0);
        }
        sink.flush();
    }

    /**
     * Flushing first puts the cursor at (0, 0); the branches below then place it again.
     */
    private void advanceCursor(int layer, int x, int y, int count) {
        flushDisplay(layer);
        // At width 20, x=15 with count 5 reaches 20, so the cursor goes to column 0 of the next
        // row; past the last row it stays at (0, 0). Otherwise it goes to the column after the text.
        if (x + count >= sink.getWidth()) {
            y++;
            if (y < sink.getHeight()) {
                setCursor(0, y);
            }
        } else {
            setCursor(x + count, y);
        }
    }

    private void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        sink.setCursorPosition(x, y);
    }
}
