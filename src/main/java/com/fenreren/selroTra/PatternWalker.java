package com.fenreren.selroTra;

import selroTra.selroTra.Memory;
import selroTra.selroTra.ByteSource;
import selroTra.selroTra.selroTra.ByteAccess;

import com.platform.output.text.device.PixelSink;

/**
 * Animates a pool of pixels over a rectangular region: at each step the pool
 * is drawn into the region, starting from a cursor that moves by the step
 * configured for the mode.
 */
public class PatternWalker implements Flags {

    /**
     * Valid modes are 1 to 12. For any other value configure leaves step as it was and plotStep
     * draws nothing.
     */
    public static final byte MODE_LINES_UP = 1;
    public static final byte MODE_LINES_DOWN = 2;
    public static final byte MODE_COLUMNS_LEFT = 3;
    public static final byte MODE_COLUMNS_RIGHT = 4;
    public static final byte MODE_CELLS_LEFT_THEN_UP = 5;
    public static final byte MODE_CELLS_LEFT_THEN_DOWN = 6;
    public static final byte MODE_CELLS_RIGHT_THEN_UP = 7;
    public static final byte MODE_CELLS_RIGHT_THEN_DOWN = 8;
    public static final byte MODE_CELLS_UP_THEN_LEFT = 9;
    public static final byte MODE_CELLS_UP_THEN_RIGHT = 10;
    public static final byte MODE_CELLS_DOWN_THEN_LEFT = 11;
    public static final byte MODE_CELLS_DOWN_THEN_RIGHT = 12;


    // target to draw pixels on and to retrieve pixels from
    public PixelSink sink;
    // bounds of the animated region
    public char minX;
    public char minY;
    public char maxX;
    public char maxY;
    public byte mode;
    public int interval;
    public boolean configured;
    public long lastTick;
    public boolean running;
    /**
     * Backs pixels whenever the pool was allocated here. setPixels appends from it when replace is
     * false.
     */
    private char[] buffer;
    public ByteSource pixels;
    public int pixelCount;
    public boolean bufferValid;
    public int cursor;
    public int step;

    public PatternWalker(PixelSink sink) {
        this.sink = sink;
    }

    public void reset() {
        this.releaseBuffer();
    }

    /**
     * Configures the region bounds, the mode and the interval.
     */
    public void configure(int minX, int minY, int maxX, int maxY, int mode, int interval) {
        // Bounds are inclusive, so minX 10 and maxX 19 give w = 10. They are stored as char, so
        // values outside 0..65535 wrap.
        int w = maxX - minX + 1;
        int h = maxY - minY + 1;
        this.minX = (char) minX;
        this.minY = (char) minY;
        this.maxX = (char) maxX;
        this.maxY = (char) maxY;
        this.interval = interval;
        this.mode = (byte) mode;
        // The cursor restarts at 0, and the first draw moves it to 0 + step.
        this.cursor = 0;

        switch (mode) {
            case MODE_LINES_UP: {
                // Modes 1 to 4 move the cursor by a full line or column each tick, modes 5 to 12
                // by one pixel. The sign picks the direction.
                this.step = w;
                break;
            }

            case MODE_LINES_DOWN: {
                this.step = -w;
                break;
            }

            case MODE_COLUMNS_LEFT: {
                this.step = h;
                break;
            }

            case MODE_COLUMNS_RIGHT: {
                this.step = -h;
                break;
            }

            case MODE_CELLS_LEFT_THEN_UP: {
                this.step = 1;
                break;
            }

            case MODE_CELLS_LEFT_THEN_DOWN: {
                this.step = 1;
                break;
            }

            case MODE_CELLS_RIGHT_THEN_UP: {
                this.step = -1;
                break;
            }
            case MODE_CELLS_RIGHT_THEN_DOWN: {
                this.step = -1;
                break;
            }
            case MODE_CELLS_UP_THEN_LEFT: {
                this.step = -1;
                break;
            }
            case MODE_CELLS_UP_THEN_RIGHT: {
                this.step = -1;
                break;
            }
            case MODE_CELLS_DOWN_THEN_LEFT: {
                this.step = 1;
                break;
            }
            case MODE_CELLS_DOWN_THEN_RIGHT: {
                this.step = 1;
                break;
            }
        }

        // bufferValid is left untouched, so start keeps a pool read for earlier bounds.
        this.configured = true;
    }

    /**
     * Start animating the walker.
     */
    public boolean start() {
        // Does nothing unless configured and not running, but returns true in every case.
        if (this.configured && !this.running) {
            if (!this.bufferValid) {
                int minX = this.minX;
                int maxX = this.maxX;
                int minY = this.minY;
                int maxY = this.maxY;
                int wi = maxX - minX;
                int hy = maxY - minY;
                // One char per region pixel, so a 10 by 4 region gives 40.
                int count = (wi + 1) * (hy + 1); // size of our pixel count table

                ByteSource pool = this.allocateBuffer(count);

                // fill the pool from the region
                this.sink.readArea(pool, count, minX, minY, maxX, maxY);
                this.bufferValid = true;
                this.pixels = pool;
                this.pixelCount = count;
            }
            // Set one interval back, so the first advanceIfDue after start draws at once.
            this.lastTick = ByteAccess.currentTime() - this.interval;
            this.running = true;
        }
        return true;
    }

    /**
     * Also clears configured, so configure must be called again before the next start. The pool is
     * read again from the region.
     */
    public void stop() {
        this.running = false;
        this.configured = false;
        this.releaseBuffer();
    }

    /**
     * Sets the pixels in the pool of pixels to be animated: appends them to the
     * current pool, or replaces the pool when replace is set.
     */
    public boolean setPixels(ByteSource source, int start, int count, boolean replace, boolean keep) {
        // bufferValid ends up equal to keep. When it is false, the next start rereads the
        // region and discards these pixels.
        this.bufferValid = false;

        int oldCount;
        ByteSource buf;

        if (!replace) {
            // A released or never allocated pool is empty, so nothing old is kept.
            oldCount = this.buffer == null ? 0 : this.pixelCount;
            char[] temp = new char[oldCount + count];

            // concatenate pixels, first old, then new
            if (oldCount > 0) {
                System.arraycopy(this.buffer, 0, temp, 0, oldCount);
            }
            this.releaseBuffer();

            this.buffer = temp;
            buf = ByteAccess.wrap(temp);
        } else {
            this.releaseBuffer();
            buf = this.allocateBuffer(count);
            oldCount = 0;
        }

        // start and count are in 16-bit pixels, so both are doubled into byte offsets. For
        // example, start 3 and count 5 copy 10 bytes from source.getAddress() + 6.
        Memory.getInstance().copy(source.getAddress() + (start << 1), // src pixel address in bytes
                buf.getAddress() + (oldCount << 1), // dest pixel address in bytes
                count << 1 // number of bytes
        );

        this.pixels = buf;
        this.pixelCount = oldCount + count;

        this.bufferValid = keep;

        return true;
    }

    public void setInterval(int ticks) {
        this.interval = ticks;
    }

    /**
     * Draws at most one step per call and returns true only if it drew. lastTick is read again
     * after drawing, so drawing time does not count toward the next interval.
     */
    public boolean advanceIfDue() {
        if (this.running && this.bufferValid) {

            long currentTick = ByteAccess.currentTime();
            long delta = currentTick - this.lastTick;

            if (delta >= this.interval) {
                this.plotStep();
                this.lastTick = ByteAccess.currentTime();
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the current step of the pattern, according to the mode.
     */
    private void plotStep() {

        int minX = this.minX;
        int maxX = this.maxX;
        int minY = this.minY;
        int maxY = this.maxY;

        // Modes 1 to 4 read the pool forward (offset 1). The other modes read it with offset
        // -step, so with step 1 the pool is read backward.
        switch (this.mode) {
            case MODE_LINES_UP:
            case MODE_LINES_DOWN:
            {
                // draws horizontal lines, incrementing vertical position
                this.walkHorizontal(minX, minY, 1, 1, true);
                break;
            }

            case MODE_COLUMNS_LEFT:
            case MODE_COLUMNS_RIGHT: {
                // draws vertical lines, incrementing horizontal position
                this.walkVertical(minX, minY, 1, 1, true);
                break;
            }

            case MODE_CELLS_LEFT_THEN_UP:
            {
                // Starts bottom-right, moving left along each line and up between lines.
                this.walkHorizontal(maxX, maxY, -1, -1, false);
                break;
            }

            case MODE_CELLS_LEFT_THEN_DOWN: {
                // Starts top-right, moving left along each line and down between lines.
                this.walkHorizontal(maxX, minY, -1, 1, false);
                break;
            }

            case MODE_CELLS_RIGHT_THEN_UP: {
                // Starts bottom-left, moving right along each line and up between lines.
                this.walkHorizontal(minX, maxY, 1, -1, false);
                break;
            }

            case MODE_CELLS_RIGHT_THEN_DOWN:
            {
                this.walkHorizontal(minX, minY, 1, 1, false);
                break;
            }

            // draws vertical lines, incrementing horizontal position
            case MODE_CELLS_UP_THEN_LEFT:
            {
                // Starts bottom-right, moving up each column and left between columns.
                this.walkVertical(maxX, maxY, -1, -1, false);
                break;
            }

            case MODE_CELLS_UP_THEN_RIGHT: {
                this.walkVertical(minX, maxY, 1, -1, false);
                break;
            }

            case MODE_CELLS_DOWN_THEN_LEFT: {
                this.walkVertical(maxX, minY, -1, 1, false);
                break;
            }

            case MODE_CELLS_DOWN_THEN_RIGHT: {
                this.walkVertical(minX, minY, 1, 1, false);
                break;
            }
        }
    }

    /**
     * Draws the pool column by column, starting at (x, y) and moving by stepY
     * inside a column and by stepX between columns.
     */
    private void walkVertical(int x, int y, int stepX, int stepY, boolean forward) {
        PixelSink sink = this.sink;

        // pool of pixels to traverse
        ByteSource pixels = this.pixels;
        int count = this.pixelCount;

        // compute bounds
        int minX = this.minX;
        int maxX = this.maxX;
        int minY = this.minY;
        int maxY = this.maxY;

        // number of pixels of the region
        int wi = maxX - minX + 1;
        int hy = maxY - minY + 1;
        int used = wi * hy;

        // wrap on the larger of the pool and the region
        wi = count > used ? count : used;

        // pointer to the next pixel that is to be drawn
        int step = this.step;
        // Indices wrap on the larger of pool and region. With a region of 40 and a pool of 30,
        // indices 30 to 39 are drawn in the background color. The cursor moves by step once per
        // call, before drawing.
        int next = this.wrapIndex(step, this.cursor, wi);
        int offset = forward ? 1 : -step;

        this.cursor = next;

        // start of each column
        int startY = y;

        while (true) {
            if (next < 0 || next >= count) {
                int background = sink.getBackgroundPixel();
                sink.setPixel(x, y, background);
            } else {
                // Pool entries are 16-bit values at byte offset 2 * next.
                int pixel = pixels.readChar(pixels.getAddress() + (next << 1));
                sink.setPixel(x, y, pixel);
            }

            next = this.wrapIndex(offset, next, wi); // move up to the next scan location

            y = y + stepY;

            // test if we need to stop, or switch to another base coordinate;
            if (y < minY || y > maxY) {
                // Each column restarts at the starting row. The loop ends once x leaves
                // minX..maxX, after exactly one setPixel per region pixel.
                y = startY;
                x = x + stepX;
                if (x < minX || x > maxX) {
                    break;
                }
            }
        }
    }

    /**
     * Draws the pool line by line, starting at (x, y) and moving by stepX
     * inside a line and by stepY between lines.
     */
    private void walkHorizontal(int x, int y, int stepX, int stepY, boolean forward) {
        PixelSink sink = this.sink;

        // pool of pixels to traverse
        ByteSource pixels = this.pixels;
        int count = this.pixelCount;

        // compute bounds
        int minX = this.minX;
        int maxX = this.maxX;
        int minY = this.minY;
        int maxY = this.maxY;

        // number of pixels of the region
        int wi = maxX - minX + 1;
        int hy = maxY - minY + 1;
        int used = wi * hy;

        // wrap on the larger of the pool and the region
        wi = count > used ? count : used;

        // pointer to the next pixel that is to be drawn
        int step = this.step;
        // Same wrapping as walkVertical: the cursor moves by step before the line-by-line pass.
        int next = this.wrapIndex(step, this.cursor, wi);
        int offset = forward ? 1 : -step;

        this.cursor = next;

        // start of each line
        int startX = x;

        while (true) {
            if (next < 0 || next >= count) {
                int background = sink.getBackgroundPixel();
                sink.setPixel(x, y, background);
            } else {
                int pixel = pixels.readChar(pixels.getAddress() + (next << 1));
                sink.setPixel(x, y, pixel);
            }

            next = this.wrapIndex(offset, next, wi); // move up to the next scan location

            x = x + stepX;

            // test if we need to stop, or switch to another base coordinate;
            if (x < minX || x > maxX) {
                // Each line restarts at the starting column. The loop ends once y leaves
                // minY..maxY.
                x = startX;
                y = y + stepY;
                if (y < minY || y > maxY) {
                    break;
                }
            }
        }
    }

    /**
     * For a cycled access on current buffer.
     */
    private int wrapIndex(int step, int currentIdx, int size) {
        // Applies one correction only, so the result lies in 0..size-1 only when currentIdx + step
        // lies in -size..2*size-1. For example, size 40, index 38 and step 5 give 3.
        int result = currentIdx + step;

        if (result >= size) {
            result = result - size;
        } else if (result < 0) {
            result = result + size;
        }
        return result;
    }

    private void releaseBuffer() {
        // pixels and pixelCount keep their values. The cleared bufferValid stops advanceIfDue from
        // drawing them.
        this.buffer = null;
        this.bufferValid = false;
    }

    private ByteSource allocateBuffer(int count) {
        // count is in chars, and the returned ByteSource wraps the new array.
        this.buffer = new char[count];
        return ByteAccess.wrap(this.buffer);
    }
}
