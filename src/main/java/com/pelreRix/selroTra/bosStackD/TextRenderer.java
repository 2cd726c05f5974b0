package com.pelreRix.selroTra.bosStackD;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Memory;

import com.pelreRix.selroTra.BitUtil;
import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.pelreRix.AlphaBlend;
import com.pelreRix.selroTra.bosStackC.PenState;
import com.fenreren.selroTra.DisplaySystem;

/**
 * Renders text from bitmap fonts held in a slot, reusing the ImageDecoder entry points for text:
 * readBitCount gives the line height, readPlaneCount the spacing, readPalette the drawn width of a
 * string and decodeBlock/decodeScaled draw it. Text is read as UTF-16 code units, two bytes per
 * character from text.getAddress().
 */
public abstract class TextRenderer extends ImageDecoder {
    
    @Override
    public int readBitCount(DisplaySystem displaySystem, int imageId) {
        return getLineHeight(displaySystem, getSlotByIndex(imageId));
    }
    
    @Override
    public int readPlaneCount(DisplaySystem displaySystem, int imageId) {
        return getSpacing(displaySystem, getSlotByIndex(imageId));
    }
    
    /**
     * Measures the width in pixels that decodeBlock would use for the same text, so its
     * per-character rules must stay in step with the drawing loop. A layout load error is returned
     * as is, so callers cannot tell a nonzero error from a width by sign alone.
     */
    @Override
    public int readPalette(DisplaySystem displaySystem, int imageId, ByteSource text, int length) {
        ByteSource slot = getSlotByIndex(imageId);
        int firstChar = getFirstCharCode(displaySystem, slot);
        int lastChar = getLastCharCode(displaySystem, slot);
        LayoutState state = new LayoutState(0);
        int err = loadLayoutState(displaySystem, imageId, state);
        if (err != 0) {
            return err;
        }
        ByteSource charTable = state.getCharTable();
        ByteSource widthTable = state.getWidthTable();
        boolean monospace = widthTable == null;
        // A null width table means a monospace font: every glyph, space and unknown character
        // advances by the default advance.
        int baseWidth = monospace ? getDefaultAdvance(displaySystem, slot) : 0;
        int totalWidth = 0;
        int maxWidth = length;
        
        for (int i = -1; ++i < length;) {
            char ch = text.readChar(text.getAddress() + (i << 1));
            if (ch == ' ') {
                totalWidth += monospace ? baseWidth : getSpaceWidth(displaySystem, slot);
                maxWidth--;
                continue;
            }
            if (ch == '\t') {
                // In monospace fonts a tab counts as four default advances; proportional fonts use
                // the font's tab width.
                totalWidth += monospace ? 4 * baseWidth : getTabWidth(displaySystem, slot);
                maxWidth--;
                continue;
            }
            int charIndex = findCharIndex(displaySystem, charTable, ch, firstChar, lastChar);
            if (charIndex < 0) {
                // Characters missing from the table count as the default advance in monospace
                // fonts and as a fixed 7 pixels otherwise, matching the box drawn for them.
                if (monospace) { totalWidth += baseWidth; } else { totalWidth += 7; }
                continue;
            }
            int charWidth = monospace ? baseWidth : getGlyphWidth(displaySystem, slot, widthTable, charIndex);
            
            // Characters of the Arabic presentation forms range are grouped with the following ones
            if (ch >= 65136 && ch <= 65151) {
                // A mark in U+FE70..U+FE7F absorbs the following characters up to U+FEFC, stopping
                // after the first one at or above U+FE80. The group takes the widest member's
                // width, and i jumps past the absorbed characters so they are not measured again.
                int next = i;
                while (++next < length) {
                    char nextCh = text.readChar(text.getAddress() + (next << 1));
                    if (nextCh < 65136 || nextCh > 65276) {
                        break;
                    }
                    if (monospace) {
                        // maxWidth starts at length and drops by one for each absorbed character,
                        // space and tab, so it ends as the number of drawn cells.
                        maxWidth--;
                        i = next;
                        if (nextCh >= 65152) { break; }
                        continue;
                    }
                    
                    int nextIdx = findCharIndex(displaySystem, charTable, nextCh, firstChar, lastChar);
                    int nextW;
                    if (nextIdx < 0) { nextW = 7; } else { nextW = getGlyphWidth(displaySystem, slot, widthTable, nextIdx); }
                    maxWidth--;
                    i = next;
                    charWidth = charWidth > nextW ? charWidth : nextW;
                    if (nextCh >= 65152) break;
                }
            }
            totalWidth += charWidth;
        }
        // With bit one set, proportional fonts add one pixel per cell, as decodeBlock does after
        // each glyph. Monospace fonts add a single pixel.
        if (hasBitOne(imageId)) { totalWidth += monospace ? 1 : maxWidth; }
        // Slanted text needs an extra lineHeight / 3 pixels at the right; for a 12-pixel line that
        // is 4.
        if (isAlphaFlagged(imageId)) {
            totalWidth += getLineHeight(displaySystem, slot) / 3;
        }
        return totalWidth;
    }

    /**
     * Draws one line of text into a viewport, clipped to its bounds. It returns 0 when nothing is
     * visible or drawing ends, and a nonzero code from layout loading or glyph drawing.
     */
    @Override
    public int decodeBlock(DisplayDriver displayDriver, int viewportId, int imageId, int x, int y, ByteSource text, int length, int width) {
        int startX = x, startY = y;
        Viewport viewport = displayDriver.offscreens[viewportId];
        short clipX = viewport.offsetX, clipEndX = viewport.endX;
        short clipY = viewport.offsetY, clipEndY = viewport.endY;
        if (x > clipEndX || y > clipEndY || x + width <= clipX) {
            return 0;
        }
        BitmapHeader bitmap = new BitmapHeader(0);
        this.drawImage(bitmap, displayDriver, imageId);
        char glyphHeight = bitmap.getChar(6);
        if (y + glyphHeight <= clipY) {
            return 0;
        }
        if (!displayDriver.isRowRangeVisible(viewport, y, y + glyphHeight - 1)) {
            return 0;
        }
        ByteSource slot = getSlotByIndex(imageId);
        LayoutState state = new LayoutState(0);
        int err = loadLayoutState(displayDriver, imageId, state);
        if (err != 0) {
            return err;
        }

        ByteSource charTable = state.getCharTable();
        ByteSource widthTable = state.getWidthTable();
        ByteSource offsetTable = state.getOffsetTable();
        int glyphDataBase = state.getInt(12);

        int firstChar = getFirstCharCode(displayDriver, slot);
        int lastChar = getLastCharCode(displayDriver, slot);
        int lineHeight = getSpacing(displayDriver, slot);
        boolean bigRun = hasBigTable(displayDriver, slot);
        boolean spacingFlag = hasBitOne(imageId);
        boolean alphaFlag = isAlphaFlagged(imageId);
        int alphaStep = 0;
        if (alphaFlag) { alphaStep = glyphHeight / 3; }
        
        // State flag 16 asks for truncation at the right edge. It is dropped when the whole
        // requested width already fits.
        boolean needClip = BitUtil.hasFlag(viewport.stateFlags, 16);
        if (needClip && x + width - 1 <= clipEndX) {
            needClip = false;
        }
        int baseWidth = 0;
        int advanceHint = 0;
        int missingWidth;
        if (widthTable == null) {
            baseWidth = getDefaultAdvance(displayDriver, slot);
            missingWidth = baseWidth;
            advanceHint = scaleBits(baseWidth, lowNibble(bitmap.getByte(11)), glyphHeight);
        } else {
            missingWidth = 7;
        }
        int penX = x;
        int layer = viewport.originX;
        int lastX = -1;
        int drawGuard = 0;
        boolean didClip = false;
        // Used only to pass to drawGlyphRow, which subclasses may override; the base
        // drawBitmapRows takes the pixel size from the header.
        int pixelsPerByte = 8 / this.getBitsPerPixel(slot);

        AlphaBlend.drawFrame(viewport);
        int i = -1;
    outer:
        while (++i < length) {
            char ch = text.readChar(text.getAddress() + (i << 1));
            if (ch == ' ') {
                int gap = getSpaceWidth(displayDriver, slot);
                // Stopping here leaves penX at the last drawn position, where the three trailing
                // dots are placed after the loop.
                if (didClip = this.shouldWrap(needClip, i, length, penX, gap, clipEndX)) { break; }
                penX += gap;
                continue;
            }
            if (ch == '\t') {
                int gap = getTabWidth(displayDriver, slot);
                if (didClip = this.shouldWrap(needClip, i, length, penX, gap, clipEndX)) { break; }
                penX += gap;
                continue;
            }
            int charIndex = findCharIndex(displayDriver, charTable, ch, firstChar, lastChar);
            if (charIndex < 0) {
                if (didClip = this.shouldWrap(needClip, i, length, penX, 7, clipEndX)) { break; }
                // An unknown character is drawn as a box two pixels narrower than its advance, so
                // neighbouring boxes stay apart.
                displayDriver.drawRectangleOutline(viewportId, penX, startY, missingWidth - 2, lineHeight, 0, true);
                penX += missingWidth;
                if (spacingFlag) { ++penX; }
                continue;
            }
    middle:
            {
                if (widthTable != null) { baseWidth = getGlyphWidth(displayDriver, slot, widthTable, charIndex); }
                if (didClip = this.shouldWrap(needClip, i, length, penX, baseWidth, clipEndX)) { break; }

                int scanFlag = -1;
                boolean shapedAny = false;
                int glyphWidth = baseWidth;

                // Characters of the Arabic presentation forms range are drawn centred over the following ones
                if (ch >= 65136 && ch <= 65151) {
                    // Unlike readPalette, i is not advanced here: the following characters are
                    // still drawn in their own iterations.
                    int next = i;
                    while (++next < length) {
                        char nextCh = text.readChar(text.getAddress() + (next << 1));
                        if (nextCh < 65136 || nextCh > 65276) {
                            break;
                        }
                        scanFlag = penX;
                        shapedAny = true;
                        if (widthTable != null) {
                            int nextIdx = findCharIndex(displayDriver, charTable, nextCh, firstChar, lastChar);
                            int nextW;
                            if (nextIdx < 0) { nextW = 7; } else { nextW = getGlyphWidth(displayDriver, slot, widthTable, nextIdx); }
                            glyphWidth = glyphWidth > nextW ? glyphWidth : nextW;
                        }
                        if (nextCh >= 65152) { break; }
                    }
                    // Shifts the mark right by half the width difference so it sits centred over
                    // the wider following glyph. For a mark 4 wide over a letter 10 wide it moves
                    // 3 pixels.
                    penX += glyphWidth - baseWidth >> 1;
                }
                int glyphOffset = glyphDataBase;
                // Monospace glyphs are stored back to back with a fixed byte size, so the offset
                // is that size times the index.
                if (widthTable == null) {
                    glyphOffset += advanceHint * charIndex;
                } else {
                    if (bigRun) {
                        // Large fonts keep a 4-byte byte offset per glyph.
                        glyphOffset += displayDriver.getFlags(offsetTable.getAddress() + (charIndex << 2));
                    } else {
                        // Small fonts keep a 2-byte offset counted in rows of glyphHeight bytes,
                        // so it is scaled by the height.
                        int shortOffset = displayDriver.getSymbol(offsetTable.getAddress() + (charIndex << 1));
                        glyphOffset += shortOffset * glyphHeight;
                    }
                }
                int drawX = penX;
                // drawBitmapRows takes the row width from header offset 4, so it must be set for
                // each glyph before drawing.
                bitmap.set(4, (char)baseWidth);
                // Starting alphaStep to the right lets the per-row left shift of a slanted glyph
                // end at penX on the bottom rows.
                int err2 = this.drawGlyphRow(displayDriver, viewport, slot, glyphOffset, pixelsPerByte, bitmap, drawX + alphaStep, startY);
                if (err2 != 0) { return err2; }
                // After a mark the pen returns to where the mark started, so the following
                // character is drawn at the same place.
                if (shapedAny) {
                    penX = scanFlag;
                } else {
                    penX += baseWidth;
                    if (widthTable != null && spacingFlag) { ++penX; }
                }
                // Once the pen is past the right clip edge, nothing further can be visible.
                if (penX <= clipEndX) continue;
                break outer;
            }
        }
        // On truncation, three pixels two apart are drawn on the bottom row just after the last
        // glyph, and 7 pixels are reserved for them. This is the same 7 that shouldWrap holds
        // back.
        if (didClip) {
            int clipRow = startY + lineHeight - 1;
            if (clipRow <= clipEndY && clipRow >= clipY) {
                int tx = penX;
                int color = viewport.color;
                if (++tx <= clipEndX) {
                    displayDriver.drawPixelNative(viewport, layer, tx, clipRow, color);
                }
                if ((tx += 2) <= clipEndX) {
                    displayDriver.drawPixelNative(viewport, layer, tx, clipRow, color);
                }
                if ((tx += 2) <= clipEndX) {
                    displayDriver.drawPixelNative(viewport, layer, tx, clipRow, color);
                }
            }
            penX += 7;
        }
        // Image id bit 4 adds a horizontal line two rows below the text, spanning to the last
        // pixel plus the slant.
        if ((imageId & 4) == 4) {
            displayDriver.drawHorizontalLine(viewportId, startX, penX - 1 + alphaStep, startY + lineHeight + 2, 0, true, false);
        }
        return 0;
    }
    
    /**
     * Truncation is needed only when clipping is requested and this is not the last character. It
     * happens when the advance plus 7 pixels for the dots would pass the right edge.
     */
    private boolean shouldWrap(boolean needClip, int i, int length, int penX, int advance, int clipEndX) {
        return needClip && i != length - 1 && penX + advance + 7 - 1 > clipEndX;
    }

    /**
     * Fills the glyph header used for drawing. Offset 0 holds the image id, 6 the line height, 8
     * the value mask (1 << bpp) - 1, 9 the font alpha adjustment, 10 the mask of the top bpp bits
     * and 11 the bpp in its low nibble.
     */
    @Override
    public void drawImage(BitmapHeader dest, DisplayDriver src, int imageId) {
        ByteSource slot = getSlotByIndex(imageId);
        int lineHeight = getLineHeight(src, slot);
        int bpp = getBitsPerPixel(slot);
        byte fontOffset = 0;
        byte mask;
        byte bppMask;
        if (bpp == 1) {
            mask = -128;
            bppMask = 1;
        } else {
            fontOffset = src.getFontAlphaAdjustment(bpp);
            // Keeps the top bpp bits of a byte. For bpp 2, 0xFF80 >> 1 & 0xFF is 0xC0; for bpp 4,
            // 0xFF80 >> 3 & 0xFF is 0xF0.
            mask = (byte)(65408 >> bpp - 1 & 255);
            bppMask = (byte)((1 << bpp) - 1);
        }
        dest.set(0, imageId);
        dest.set(6, (char)lineHeight);
        dest.set(8, bppMask);
        dest.set(9, fontOffset);
        dest.set(10, mask);
        dest.set(11, makeMask(bpp));
    }

    /**
     * The header is rebuilt first so that byte 11 no longer carries the missing-glyph flag from an
     * earlier character.
     */
    @Override
    public boolean isPixelSet(PenState state, DisplayDriver displayDriver, int imageId, char symbol) {
        this.drawImage(state, displayDriver, imageId);
        return drawCharInBuffer(state, displayDriver, symbol);
    }

    @Override
    public void fillPixels(PenState state, DisplayDriver displayDriver, int viewportId, int x, int y) {
        Viewport viewport = displayDriver.offscreens[viewportId];
        int width = state.getChar(4);
        int height = state.getChar(6);
        if (x > viewport.endX || y > viewport.endY) {
            return;
        }
        if (x + width <= viewport.offsetX) {
            return;
        }
        if (!displayDriver.isRowRangeVisible(viewport, y, y + height - 1)) {
            return;
        }
        // Flag 16 in byte 11 marks a missing glyph, which is filled as a box instead of drawn from
        // bitmap data.
        boolean invert = BitUtil.hasFlag(state.getByte(11), 16);
        if (invert) {
            displayDriver.drawRectangleOutline(viewportId, x, y, width, state.getChar(6), 0, true);
        } else {
            int imageId = state.getInt(0);
            int alphaStep = isAlphaFlagged(imageId) ? height / 3 : 0;
            ByteSource slot = getSlotByIndex(imageId);
            // drawBitmapRows reads the glyph's own row width at 4, without the spacing pixel and
            // the slant that the cell width adds; the cell width is put back after.
            state.set(4, (char)(width - alphaStep - (hasBitOne(imageId) ? 1 : 0)));
            this.drawBitmapRows(displayDriver, viewport, slot.getAddress() + state.getInt(12), state, x + alphaStep, y);
            state.set(4, (char)width);
        }
    }
    
    /**
     * Prepares the pen state for one character and reports whether there is anything to draw.
     * Space, tab and a failed layout load return false.
     */
    private boolean drawCharInBuffer(PenState state, DisplayDriver displayDriver, char symbol) {
        if (symbol != ' ' && symbol != '\t') {
            int imageId = state.getInt(0);
            ByteSource slot = getSlotByIndex(imageId);
            int firstChar = getFirstCharCode(displayDriver, slot);
            int lastChar = getLastCharCode(displayDriver, slot);
            LayoutState metrics = new LayoutState(0);
            if (loadLayoutState(displayDriver, imageId, metrics) != 0) {
                return false;
            }

            ByteSource charTable = metrics.getCharTable();
            ByteSource widthTable = metrics.getWidthTable();
            ByteSource offsetTable = metrics.getOffsetTable();
            int glyphDataBase = metrics.getInt(12);

            int charIndex = findCharIndex(displayDriver, charTable, symbol, firstChar, lastChar);
            if (charIndex == -1) {
                int advance = widthTable == null ? getDefaultAdvance(displayDriver, slot) : 7;
                state.set(4, (char)(advance - 2));
                state.set(6, (char)getSpacing(displayDriver, slot));
                // Bit 16 lies above the bpp nibble in byte 11, so setting it leaves lowNibble
                // unchanged.
                state.set(11, BitUtil.setFlag(state.getByte(11), 16));
                return true;
            }

            int lineHeightHint = state.getChar(6);
            byte bppNibble = lowNibble(state.getByte(11));

            int glyphOffset;
            int advance;
            if (widthTable == null) {
                advance = getDefaultAdvance(displayDriver, slot);
                int advanceHint = scaleBits(advance, bppNibble, lineHeightHint);
                glyphOffset = glyphDataBase + advanceHint * charIndex;
            } else {
                advance = getGlyphWidth(displayDriver, slot, widthTable, charIndex);
                if (hasBigTable(displayDriver, slot)) {
                    glyphOffset = glyphDataBase + displayDriver.getFlags(offsetTable.getAddress() + (charIndex << 2));
                } else {
                    int shortOffset = displayDriver.getSymbol(offsetTable.getAddress() + (charIndex << 1));
                    glyphOffset = glyphDataBase + shortOffset * lineHeightHint;
                }
            }

            // The width stored at 4 includes the extra spacing pixel and the slant, so fillPixels
            // covers the full cell.
            if (hasBitOne(imageId)) {
                ++advance;
            }
            if (isAlphaFlagged(imageId)) {
                advance += lineHeightHint / 3;
            }
            state.set(4, (char)advance);
            state.set(12, glyphOffset);
            return true;
        }
        return false;
    }

    protected int drawGlyphRow(DisplayDriver displayDriver, Viewport viewport, ByteSource slot, int rowOffset, int pixelsPerByte, BitmapHeader image, int startX, int startY) {
        return this.drawBitmapRows(displayDriver, viewport, slot.getAddress() + rowOffset, image, startX, startY);
    }

    /**
     * Draws glyph rows starting at byte address offset. Pixels are packed most significant bit
     * first, and each row starts on a new byte.
     */
    protected int drawBitmapRows(DisplayDriver displayDriver, Viewport viewport, int offset, BitmapHeader image, int startX, int startY) {
        int x = startX;
        int y = startY;
        int imageId = image.getInt(0);
        boolean blend = isAlphaFlagged(imageId);
        boolean swap = hasBitOne(imageId);
        byte bpp = lowNibble(image.getByte(11));
        int pixelsPerByte = 8 / bpp;
        int shift = 0;
        byte rowValue = 0;
        // Counts down from height - 1, so the loop runs exactly height rows.
        int remainingRows = image.getChar(6) - 1;
        int rowWidth = image.getChar(4);
        byte bppMask = image.getByte(8);
        byte fontOffset = image.getByte(9);
        byte mask = image.getByte(10);
        int rowStart = x;
        int rowEnd = rowWidth + (x - 1);
        byte lastByte = 0;
        boolean wroteThisPass = false;
        short clipX = viewport.offsetX;
        short clipEndX = viewport.endX;
        short clipY = viewport.offsetY;
        short clipEndY = viewport.endY;
        int color = viewport.color;
        int layer = viewport.originX;

        while (remainingRows >= 0) {
            // shift is the number of pixels left in the current byte; at 0 the next byte is read.
            if (shift <= 0) {
                shift = pixelsPerByte;
                byte previousByte = lastByte;
                lastByte = Memory.getInstance().readByte(offset++);
                rowValue = lastByte;
                // With bit one set, each pixel is ORed with its left neighbour, making strokes one
                // pixel wider. The previous byte's last pixel carries into the top position.
                if (swap) {
                    // Widen each pixel by one, carrying the last pixel of the previous byte
                    rowValue = (byte)((byte)(rowValue | (rowValue & 255) >>> bpp) | previousByte << 8 - bpp & mask);
                }
            }
            int shiftMask = rowValue & mask;
            if (shiftMask != 0
                && x >= clipX && y >= clipY
                && x <= clipEndX && y <= clipEndY) {
                int done;
                // A fully set pixel takes the pen colour; partial values are shaded. At 1 bpp a
                // nonzero pixel always equals the mask.
                if (shiftMask == mask) {
                    done = color;
                } else {
                    done = this.applyGlyphShade(displayDriver, viewport, x, y, (rowValue & 255 & mask) >>> 8 - bpp, bppMask, fontOffset);
                }
                displayDriver.drawPixelNative(viewport, layer, x, y, done);
            }
            if (++x > rowEnd) {
                if (swap && !wroteThisPass) {
                    wroteThisPass = true;
                    if (shift != 1) {
                        rowValue = (byte)(rowValue << bpp);
                    }
                    continue;
                }
                // Slanted text moves the row start one pixel left every third row. With 12 rows
                // that is 4 pixels over the glyph.
                if (blend && (remainingRows % 3) == 0) {
                    --rowStart;
                    --rowEnd;
                }
                x = rowStart;
                ++y;
                --remainingRows;
                // Resetting shift and lastByte makes the next row begin on a fresh byte with no
                // carried pixel.
                shift = 0;
                lastByte = 0;
                wroteThisPass = false;
                continue;
            }
            rowValue = (byte)(rowValue << bpp);
            --shift;
        }
        return 0;
    }

    /**
     * Scaled version of decodeBlock: glyph sizes and advances are multiplied by scaleX and scaleY,
     * and each output pixel is sampled bilinearly from the source bitmap.
     */
    @Override
    public int decodeScaled(DisplayDriver displayDriver, int viewportId, int imageId, int x, int y, ByteSource text, int length, int width, float scaleX, float scaleY) {
        int startX = x;
        int startY = y;
        Viewport viewport = displayDriver.offscreens[viewportId];
        int color = viewport.color;
        short clipX = viewport.offsetX;
        short clipEndX = viewport.endX;
        short clipY = viewport.offsetY;
        short clipEndY = viewport.endY;
        int scaledWidth = (int)(width * scaleX);
        if (x > clipEndX || y > clipEndY || x + scaledWidth <= clipX) {
            return 0;
        }

        ByteSource slot = getSlotByIndex(imageId);
        int firstChar = getFirstCharCode(displayDriver, slot);
        int lastChar = getLastCharCode(displayDriver, slot);
        boolean bigRun = hasBigTable(displayDriver, slot);

        LayoutState metrics = new LayoutState(0);
        int err = loadLayoutState(displayDriver, imageId, metrics);
        if (err != 0) {
            return err;
        }
        ByteSource charTable = metrics.getCharTable();
        ByteSource widthTable = metrics.getWidthTable();
        ByteSource offsetTable = metrics.getOffsetTable();
        int glyphDataBase = metrics.getInt(12);

        int lineHeight = getLineHeight(displayDriver, slot);
        int lineHeightPx = (int)(lineHeight * scaleY);
        int spacing = getSpacing(displayDriver, slot);
        int spacingPx = (int)(spacing * scaleY);
        int baseAdvance = getDefaultAdvance(displayDriver, slot);
        int baseAdvancePx = (int)(baseAdvance * scaleX);

        boolean needClip = BitUtil.hasFlag(viewport.stateFlags, 16);
        int bpp = this.getBitsPerPixel(slot);
        int pixelsPerByte = 8 / bpp;
        byte fontOffset = displayDriver.getFontAlphaAdjustment(bpp);
        byte mask = (byte)(65408 >> bpp - 1 & 255);
        byte bppMask = (byte)((1 << bpp) - 1);

        if (y + lineHeightPx <= clipY) {
            return 0;
        }

        if (needClip && x + scaledWidth - 1 <= clipEndX) {
            needClip = false;
        }

        boolean didClip = false;
        boolean spacingFlag = hasBitOne(imageId);
        boolean blend = isAlphaFlagged(imageId);
        int alphaStep = blend ? lineHeightPx / 3 : 0;
        float advancePx = widthTable == null ? baseAdvancePx : 7;
        int layer = viewport.originX;
        int advanceStep = 0;
        if (widthTable == null) {
            advanceStep = scaleBits(baseAdvance, bpp, lineHeight);
        }

        if (!displayDriver.isRowRangeVisible(viewport, startY, startY + lineHeightPx - 1)) {
            return 0;
        }

        float penX = x;
        float lastX = -1.0f;
        int drawGuard = 0;

        AlphaBlend.drawFrame(viewport);
        // Source rows are stepped by (lineHeight - 1) / lineHeightPx so the lower neighbour read
        // by the interpolation stays inside the glyph. For 12 rows scaled to 24, the step is 11/24
        // and the last row samples at about 10.5.
        float scaleYInv = (float)(lineHeight - 1) / (float)lineHeightPx;
        int i = -1;
    outer:
        while (++i < length) {
            char symbol = text.readChar(text.getAddress() + (i << 1));
            if (symbol == ' ') {
                float sp = (float)getSpaceWidth(displayDriver, slot) * scaleX;
                didClip = this.shouldWrap(needClip, i, length, (int)penX, (int)sp, clipEndX);
                if (didClip) { break; }
                penX += sp;
                continue;
            }
            if (symbol == '\t') {
                float tabw = getTabWidth(displayDriver, slot) * scaleX;
                didClip = this.shouldWrap(needClip, i, length, (int)penX, (int)tabw, clipEndX);
                if (didClip) { break; }
                penX += tabw;
                continue;
            }
            int charIndex = findCharIndex(displayDriver, charTable, symbol, firstChar, lastChar);
            if (charIndex < 0) {
                didClip = this.shouldWrap(needClip, i, length, (int)penX, 7, clipEndX);
                if (didClip) { break; }
                displayDriver.drawRectangleOutline(viewportId, (int)penX, startY, (int)advancePx - 2, spacingPx, 0, true);
                penX += advancePx;
                if (spacingFlag) { penX += scaleX; }
                continue;
            }
            int lineWidthPx = widthTable == null ? baseAdvance : getGlyphWidth(displayDriver, slot, widthTable, charIndex);
            // The same mapping for columns. For a width of 8 at scale 2, 16 columns are stepped by
            // 7/16, ending at 6.56, so px + 1 is at most 7.
            float charXInc = (float)(lineWidthPx - 1) / ((float)lineWidthPx * scaleX);
            float charW = (float)lineWidthPx * scaleX;
            didClip = this.shouldWrap(needClip, i, length, (int)penX, (int)charW, clipEndX);
            if (didClip) { break; }
    middle:
            {
                float scanFlag = -1.0f;
                boolean shapedAny = false;
                float glyphWidth = lineWidthPx;
                // Characters of the Arabic presentation forms range are drawn centred over the following ones
                if (symbol >= '\ufe70' && symbol <= '\ufe7f') {
                    int next = i;
                    while (++next < length) {
                        char nextCh = text.readChar(text.getAddress() + (next << 1));
                        if (nextCh < '\ufe70' || nextCh > '\ufefc') {
                            break;
                        }
                        scanFlag = penX;
                        shapedAny = true;
                        if (widthTable != null) {
                            int nextIdx = findCharIndex(displayDriver, charTable, nextCh, firstChar, lastChar);
                            int nextW = nextIdx < 0 ? 7 : getGlyphWidth(displayDriver, slot, widthTable, nextIdx);
                            glyphWidth = glyphWidth > (float)nextW ? glyphWidth : (float)nextW;
                        }
                        if (nextCh >= '\ufe80') { break; }
                    }
                    penX += (float)((int)((glyphWidth - lineWidthPx) * scaleX) >> 1);
                }
                int glyphOffset = glyphDataBase;
                if (widthTable == null) {
                    glyphOffset += advanceStep * charIndex;
                } else {
                    if (bigRun) {
                        glyphOffset += displayDriver.getFlags(offsetTable.getAddress() + (charIndex << 2));
                    } else {
                        int shortOffset = displayDriver.getSymbol(offsetTable.getAddress() + (charIndex << 1));
                        glyphOffset += shortOffset * lineHeight;
                    }
                }
                float gX = 0.0f;
                float gY = 0.0f;
                // Rows are padded to whole bytes: width 6 at 4 bpp, 2 pixels per byte, gives 3
                // bytes.
                int bytesPerRow = ceilDivide(lineWidthPx, pixelsPerByte);
                for (int mapRow = 0; mapRow < lineHeightPx; ++mapRow) {
                    gX = 0.0f;
                    float gXInc = charXInc;
                    for (int mapCol = 0; (float)mapCol < charW; ++mapCol) {
                        int px = (int)gX;
                        int py = (int)gY;
                        float dx = gX - (float)px;
                        float dy = gY - (float)py;
                        int ix = (int)penX + mapCol;
                        int iy = startY + mapRow;
                        if (ix >= clipX && iy >= clipY && ix <= clipEndX && iy <= clipEndY) {
                            // A negative sample is returned as the error code and stops drawing.
                            int sample = sampleScaledPixel(slot, glyphOffset, px, py, bpp, pixelsPerByte, bytesPerRow, mask, lineWidthPx, lineHeight, dx, dy);
                            if (sample < 0) {
                                return sample;
                            }
                            displayDriver.drawPixelNative(viewport, layer, ix, iy, applyGlyphShade(displayDriver, viewport, ix, iy, sample, bppMask, fontOffset));
                        }
                        gX += gXInc;
                    }
                    gY += scaleYInv;
                }
                if (shapedAny) {
                    penX = scanFlag;
                } else {
                    penX += charW;
                    if (widthTable != null && spacingFlag) {
                        penX += scaleX;
                    }
                }
                if (!(penX > clipEndX)) continue;
                break outer;
            }
        }
        if (didClip) {
            int clipRow = startY + spacingPx - 1;
            if (clipRow <= clipEndY && clipRow >= clipY) {
                int tx = (int)penX;
                if (++tx <= clipEndX) {
                    displayDriver.drawPixelNative(viewport, layer, tx, clipRow, color);
                }
                if ((tx += 2) <= clipEndX) {
                    displayDriver.drawPixelNative(viewport, layer, tx, clipRow, color);
                }
                if ((tx += 2) <= clipEndX) {
                    displayDriver.drawPixelNative(viewport, layer, tx, clipRow, color);
                }
            }
            penX += 7.0f;
        }
        if ((imageId & 4) == 4) {
            displayDriver.drawHorizontalLine(viewportId, startX, (int)(penX - 1.0f + (float)alphaStep), startY + spacingPx + 2, 0, true, false);
        }
        return 0;
    }

    /**
     * Rounds up through float division, giving 2 for 5/3.
     */
    protected int ceilDivide(int numerator, int denominator) {
        return (int) Math.ceil((float) numerator/denominator);
    }

    protected int sampleScaledPixel(ByteSource slot,
                                    int glyphOffset,
                                    int px,
                                    int py,
                                    int bpp,
                                    int pixelsPerByte,
                                    int bytesPerRowForCeil,
                                    int mask,
                                    int lineWidthPx,
                                    int lineHeight,
                                    float dx,
                                    float dy) {
        int sample = interpolateBilinear(slot.getAddress() + glyphOffset, px, py, bpp, pixelsPerByte, bytesPerRowForCeil, mask, dx, dy);
        return sample;
    }

    /**
     * Mixes the four neighbouring pixels (px, py), (px + 1, py), (px, py + 1) and (px + 1, py +
     * 1), weighted by the fractions dx and dy. The result stays in the range 0..(1 << bpp) - 1.
     */
    protected int interpolateBilinear(int slotOffset,
                                      int px,
                                      int py,
                                      int bpp,
                                      int pixelsPerByte,
                                      int bytesPerRowForCeil,
                                      int mask,
                                      float dx,
                                      float dy) {
        int mapRowOffset = slotOffset + bytesPerRowForCeil * py;
        int b00 = (mapRowOffset + (px / pixelsPerByte));
        int b10 = (mapRowOffset + ((px + 1) / pixelsPerByte));
        int x0 = (px % pixelsPerByte);
        int x1 = ((px + 1) % pixelsPerByte);
        int v00 = extractBits(bpp, mask, b00, x0);
        int v10 = extractBits(bpp, mask, b10, x1);
        int b01 = (b00 + bytesPerRowForCeil);
        int b11 = (b10 + bytesPerRowForCeil);
        int v01 = extractBits(bpp, mask, b01, x0);
        int v11 = extractBits(bpp, mask, b11, x1);
        return Math.round(v00 * (1.0f - dx) * (1.0f - dy) + v10 * dx * (1.0f - dy)
                + v01 * dy * (1.0f - dx) + v11 * (dx * dy));
    }

    /**
     * Moves pixel number offset within the byte to the top, then keeps its bits. At bpp 2, offset
     * 1 of 0b00110000 gives 3.
     */
    private int extractBits(int bpp, int mask, int addr, int offset) {
        int unsigned = Memory.getInstance().readByte(addr) & 255;
        int shifted = (unsigned << offset * bpp) & 255;
        return (shifted & mask) >>> 8 - bpp;
    }

    /**
     * Spreads a bpp-bit value over 8 bits by repetition, using case fallthrough: 1 bpp value 1
     * becomes 0xFF, 2 bpp value 2 becomes 0b10101010 and 4 bpp value 0xA becomes 0xAA.
     */
    private int applyGlyphShade(DisplayDriver displayDriver, Viewport viewport, int x, int y, int sample, byte bppMask, byte fontOffset) {
        switch (bppMask) {
            case 1: sample |= sample << 1;
            case 3: sample |= sample << 2;
            case 15: sample |= sample << 4;
        }
        return AlphaBlend.adjustedPixel(displayDriver, viewport, x, y, sample, fontOffset);
    }

    private int applyBitShade(int x, int y, int sample, byte bppMask, byte fontOffset) {
        switch (bppMask) {
            case 1: sample |= sample << 1;
            case 3: sample |= sample << 2;
            case 15: sample |= sample << 4;
        }
        return AlphaBlend.blendOffset(sample, x, y, fontOffset);
    }

    // Binary search in the character table; stride is the entry size in bytes
    private int findCharIndex(DisplaySystem displaySystem, ByteSource source, char symbol, int total, int stride) {
        // Returns the entry index, -1 when the symbol is below the first entry or total is 0, -2
        // when above the last and -3 when absent. Callers treat any negative value as a missing
        // character.
        int position = 0;
        char firstChar = this.charAt(displaySystem, source, position, stride);
        if (firstChar == symbol) {
            return position;
        }
        if (symbol < firstChar || total == 0) {
            return -1;
        }
        // position is a byte offset. With stride 2 it is halved to give the entry index returned.
        position = (total - 1) * stride;
        firstChar = this.charAt(displaySystem, source, position, stride);
        if (firstChar == symbol) {
            if (stride == 2) {
                return position >> 1;
            }
            return position;
        }
        if (symbol > firstChar) {
            return -2;
        }
        int min = 0;
        int max = position;
        do {
            position = min + (max - min >> 1);
            // Keeps the midpoint on an even byte so it lands on the start of a 2-byte entry.
            if (stride == 2) {
                position = BitUtil.alignUp(position, 2);
            }
            char value = this.charAt(displaySystem, source, position, stride);
            if (value == symbol) {
                if (stride == 2) {
                    return position >> 1;
                }
                return position;
            }
            if (symbol < value) {
                max = position;
            } else {
                min = position;
            }
        } while (min + stride != max);
        return -3;
    }

    /**
     * Bytes per fixed-size glyph: each row's bits are rounded up to whole bytes, then multiplied
     * by the height. Width 6 at 1 bpp with height 12 gives 8 bits per row, so 12 bytes.
     */
    private int scaleBits(int charWidth, int bits, int lineHeight) {
        int live = charWidth * bits;
        return BitUtil.alignUp(live, 8) * lineHeight >> 3;
    }

    private byte makeMask(int bpp) {
        return withBits((byte)0, bpp);
    }
    private byte lowNibble(byte in) {
        return (byte)(in & 15);
    }

    private byte withBits(byte word, int bpp) {
        return (byte)(word | bpp);
    }
    
    /**
     * stride 1 reads a single unsigned byte; any other stride reads a symbol at the byte offset
     * index.
     */
    protected char charAt(DisplaySystem displaySystem, ByteSource source, int index, int stride) {
        if (stride == 1) {
            return (char)BitUtil.readUnsignedByte(source, index);
        } else {
            return displaySystem.getSymbol(source.getAddress() + index);
        }
    }

    protected int getBitsPerPixel(ByteSource slot) { return 1; }

    protected abstract int getLineHeight(DisplaySystem displaySystem, ByteSource slot);
    
    protected abstract int getTabWidth(DisplaySystem displaySystem, ByteSource slot);
    
    protected abstract int getSpaceWidth(DisplaySystem displaySystem, ByteSource slot);
    
    protected abstract int loadLayoutState(DisplaySystem displaySystem, int imageId, LayoutState state);

    protected abstract int getFirstCharCode(DisplaySystem displaySystem, ByteSource slot);
    
    protected abstract int getLastCharCode(DisplaySystem displaySystem, ByteSource slot);
    
    protected abstract int getDefaultAdvance(DisplaySystem displaySystem, ByteSource slot);

    protected abstract int getGlyphWidth(DisplaySystem displaySystem, ByteSource slot, ByteSource widthTable, int charIndex);

    protected abstract boolean hasBigTable(DisplaySystem displaySystem, ByteSource slot);
    
    protected abstract int getSpacing(DisplaySystem displaySystem, ByteSource slot);
}
