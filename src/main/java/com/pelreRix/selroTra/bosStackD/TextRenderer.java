/*
 * Measures and draws UTF-16 text with bitmap fonts named by a font handle. charsWidth, drawChars
 * and drawScaledChars each resolve the font slot and fill a LayoutState through loadLayoutState.
 * They map each character to a glyph index with the binary search in findCharIndex, then find the
 * glyph bytes either by a fixed glyph size, when there is no width table, or through the offset
 * table. drawChars and drawGlyphPen pass a BitmapHeader filled by fillGlyphHeader to
 * drawBitmapRows, which unpacks pixels row by row, while drawScaledChars samples glyph bytes
 * bilinearly. prepareGlyphPen has to run before drawGlyphPen, because it stores the width, height
 * and glyph data offset that drawGlyphPen reads back from the pen.
 */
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
 * Renders text from bitmap fonts held in a slot, implementing the font queries that ImageDecoder
 * declares: getFontHeight gives the line height, getFontBaseline the baseline, charsWidth the
 * drawn width of a string and drawChars/drawScaledChars draw it. Text is read as UTF-16 code
 * units, two bytes per character from text.getAddress().
 */
public abstract class TextRenderer extends ImageDecoder {
    
    /**
     * Line height of the slot that fontHandle names, as the subclass's getLineHeight reports it.
     */
    @Override
    public int getFontHeight(DisplaySystem displaySystem, int fontHandle) {
        return getLineHeight(displaySystem, getSlotByHandle(fontHandle));
    }
    
    /**
     * Baseline of the slot that fontHandle names, taken from the subclass's getBaseline.
     */
    @Override
    public int getFontBaseline(DisplaySystem displaySystem, int fontHandle) {
        return getBaseline(displaySystem, getSlotByHandle(fontHandle));
    }
    
    /**
     * Measures the width in pixels that drawChars would use for the same text, so its
     * per-character rules must stay in step with the drawing loop. A layout load error is returned
     * as is, so callers cannot tell a nonzero error from a width by sign alone.
     */
    @Override
    public int charsWidth(DisplaySystem displaySystem, int fontHandle, ByteSource text, int length) {
        ByteSource slot = getSlotByHandle(fontHandle);
        int glyphCount = getGlyphCount(displaySystem, slot);
        int charCodeSize = getCharCodeSize(displaySystem, slot);
        // loadLayoutState fills this empty state with the character, width and offset tables. A
        // nonzero result is an error and ends the measurement.
        LayoutState tables = new LayoutState(0);
        int err = loadLayoutState(displaySystem, fontHandle, tables);
        if (err != 0) {
            return err;
        }
        ByteSource charTable = tables.getCharTable();
        ByteSource widthTable = tables.getWidthTable();
        // With no width table every glyph takes the slot's default advance, and the glyph width
        // table is never consulted.
        boolean monospace = widthTable == null;
        int baseWidth = monospace ? getDefaultAdvance(displaySystem, slot) : 0;
        int totalWidth = 0;
        // cellCount later sets how many bold pixels a proportional font adds.
        int cellCount = length;
        
        // The pre-increment from -1 visits indexes 0 to length - 1. Grouping below can move i
        // forward, which skips characters that have already been measured.
        for (int i = -1; ++i < length;) {
            // Each character is two bytes, so i << 1 is its byte offset from the text address.
            char ch = text.readChar(text.getAddress() + (i << 1));
            if (ch == SPACE) {
                totalWidth += monospace ? baseWidth : getSpaceWidth(displaySystem, slot);
                cellCount--;
                continue;
            }
            if (ch == TAB) {
                // In monospace a tab counts as four cells. For a default advance of 6 that gives
                // 24 pixels.
                totalWidth += monospace ? 4 * baseWidth : getTabWidth(displaySystem, slot);
                cellCount--;
                continue;
            }
            // Any negative index means the character is not in the font.
            int charIndex = findCharIndex(displaySystem, charTable, ch, glyphCount, charCodeSize);
            if (charIndex < 0) {
                // An unknown character takes the same width that drawChars gives it: the default
                // advance in monospace and 7 pixels otherwise. It stays in cellCount, so it still
                // adds a bold pixel.
                if (monospace) { totalWidth += baseWidth; } else { totalWidth += 7; }
                continue;
            }
            int charWidth = monospace ? baseWidth : getGlyphWidth(displaySystem, slot, widthTable, charIndex);
            
            // Characters of the Arabic presentation forms range are grouped with the following ones
            if (ch >= PRESENTATION_MARKS_FIRST && ch <= PRESENTATION_MARKS_LAST) {
                // next scans the characters after the mark. A character outside the forms range
                // ends the group without being taken into it.
                int next = i;
                while (++next < length) {
                    char nextCh = text.readChar(text.getAddress() + (next << 1));
                    if (nextCh < PRESENTATION_FORMS_FIRST || nextCh > PRESENTATION_FORMS_LAST) {
                        break;
                    }
                    if (monospace) {
                        // cellCount starts at length and drops by one for each absorbed character,
                        // space and tab, so it ends as the number of drawn cells.
                        cellCount--;
                        // In monospace an absorbed character adds no width, so the whole group
                        // fills the single cell of its first character.
                        i = next;
                        // A letter at or above PRESENTATION_LETTERS_FIRST is absorbed and then
                        // closes the group. Lower forms characters let the scan go on.
                        if (nextCh >= PRESENTATION_LETTERS_FIRST) { break; }
                        continue;
                    }
                    
                    // Absorbed characters are looked up the same way as the leading one, and a
                    // missing one counts as 7 pixels.
                    int nextIdx = findCharIndex(displaySystem, charTable, nextCh, glyphCount, charCodeSize);
                    int nextW;
                    if (nextIdx < 0) { nextW = 7; } else { nextW = getGlyphWidth(displaySystem, slot, widthTable, nextIdx); }
                    cellCount--;
                    i = next;
                    // The group is as wide as its widest member. A 3-pixel mark followed by an
                    // 8-pixel letter measures 8.
                    charWidth = charWidth > nextW ? charWidth : nextW;
                    if (nextCh >= PRESENTATION_LETTERS_FIRST) break;
                }
            }
            totalWidth += charWidth;
        }
        // In bold, proportional fonts add one pixel per cell, as drawChars does after each glyph.
        // Monospace fonts add a single pixel.
        if (isBold(fontHandle)) { totalWidth += monospace ? 1 : cellCount; }
        // Italic adds the slant that drawChars uses: a line height of 12 adds 4 pixels.
        if (isItalic(fontHandle)) {
            totalWidth += getLineHeight(displaySystem, slot) / 3;
        }
        return totalWidth;
    }

    @Override
    public int drawChars(DisplayDriver displayDriver, int viewportId, int fontHandle, int x, int y, ByteSource text, int length, int width) {
        // The start position is kept for the underline, because x and y are not advanced but penX
        // is.
        int startX = x, startY = y;
        Viewport viewport = displayDriver.offscreens[viewportId];
        short clipX = viewport.clipLeft, clipEndX = viewport.clipRight;
        short clipY = viewport.clipTop, clipEndY = viewport.clipBottom;
        // Text that starts right of or below the clip rectangle, or whose requested width ends
        // left of it, draws nothing and returns 0.
        if (x > clipEndX || y > clipEndY || x + width <= clipX) {
            return 0;
        }
        // The header starts empty, and fillGlyphHeader writes the font handle, the line height and
        // the bpp masks into it. The loop later sets only the width.
        BitmapHeader header = new BitmapHeader(0);
        this.fillGlyphHeader(header, displayDriver, fontHandle);
        char glyphHeight = header.getChar(BitmapHeader.OFFSET_HEIGHT);
        // A line that ends above the clip top is skipped.
        if (y + glyphHeight <= clipY) {
            return 0;
        }
        // The viewport can hide the row span in other ways as well, and then nothing is drawn.
        if (!displayDriver.isRowRangeVisible(viewport, y, y + glyphHeight - 1)) {
            return 0;
        }
        ByteSource slot = getSlotByHandle(fontHandle);
        LayoutState tables = new LayoutState(0);
        int err = loadLayoutState(displayDriver, fontHandle, tables);
        if (err != 0) {
            return err;
        }

        ByteSource charTable = tables.getCharTable();
        ByteSource widthTable = tables.getWidthTable();
        ByteSource offsetTable = tables.getOffsetTable();
        // Offset 12 of the layout state holds where glyph data starts, measured from the slot
        // address, because drawGlyph adds slot.getAddress().
        int glyphDataBase = tables.getInt(12);

        int glyphCount = getGlyphCount(displayDriver, slot);
        int charCodeSize = getCharCodeSize(displayDriver, slot);
        int baseline = getBaseline(displayDriver, slot);
        boolean longOffsets = hasLongOffsets(displayDriver, slot);
        boolean bold = isBold(fontHandle);
        boolean italic = isItalic(fontHandle);
        int slant = 0;
        // The slant is a third of the glyph height: 12 rows give 4 pixels. It shifts each glyph
        // right and lengthens the underline.
        if (italic) { slant = glyphHeight / 3; }
        
        // The ellipsis flag asks for truncation at the right edge. It is dropped when the whole
        // requested width already fits.
        boolean ellipsis = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_ELLIPSIS);
        if (ellipsis && x + width - 1 <= clipEndX) {
            ellipsis = false;
        }
        int baseWidth = 0;
        int glyphSize = 0;
        int missingWidth;
        // Monospace glyphs all have the same byte size, so a glyph is found by multiplying its
        // index. An advance of 6 at 1 bpp and height 12 rounds 6 bits up to one byte per row,
        // which makes 12 bytes.
        if (widthTable == null) {
            baseWidth = getDefaultAdvance(displayDriver, slot);
            missingWidth = baseWidth;
            glyphSize = glyphByteSize(baseWidth, lowNibble(header.getByte(BitmapHeader.OFFSET_BPP_FLAGS)), glyphHeight);
        } else {
            // In proportional fonts a missing glyph advances 7 pixels, the same value charsWidth
            // uses.
            missingWidth = 7;
        }
        int penX = x;
        int nativeId = viewport.offscreenId;
        // truncated records whether the loop stopped to make room for the dots. It is assigned
        // inside each needsEllipsis test.
        boolean truncated = false;
        // Used only to pass to drawGlyph, which subclasses may override; the base
        // drawBitmapRows takes the pixel size from the header.
        int pixelsPerByte = 8 / this.getBitsPerPixel(slot);

        // The blender is set up once per call, before any shaded pixel goes through
        // AlphaBlend.adjustedPixel.
        AlphaBlend.initBlender(viewport);
        int i = -1;
    outer:
        while (++i < length) {
            char ch = text.readChar(text.getAddress() + (i << 1));
            // Spaces and tabs advance the pen without drawing. In monospace they still use the
            // slot's space and tab widths here.
            if (ch == SPACE) {
                int gap = getSpaceWidth(displayDriver, slot);
                if (truncated = this.needsEllipsis(ellipsis, i, length, penX, gap, clipEndX)) { break; }
                penX += gap;
                continue;
            }
            if (ch == TAB) {
                int gap = getTabWidth(displayDriver, slot);
                if (truncated = this.needsEllipsis(ellipsis, i, length, penX, gap, clipEndX)) { break; }
                penX += gap;
                continue;
            }
            int charIndex = findCharIndex(displayDriver, charTable, ch, glyphCount, charCodeSize);
            if (charIndex < 0) {
                // A missing character is tested against 7 pixels, then drawn as a box missingWidth
                // - 2 wide and baseline tall at the text's top row.
                if (truncated = this.needsEllipsis(ellipsis, i, length, penX, 7, clipEndX)) { break; }
                displayDriver.drawRectangleOutline(viewportId, penX, startY, missingWidth - 2, baseline, 0, true);
                penX += missingWidth;
                // Bold adds a pixel after a missing box in both monospace and proportional fonts.
                if (bold) { ++penX; }
                continue;
            }
            // In monospace baseWidth keeps the default advance that was set before the loop.
            if (widthTable != null) { baseWidth = getGlyphWidth(displayDriver, slot, widthTable, charIndex); }
            if (truncated = this.needsEllipsis(ellipsis, i, length, penX, baseWidth, clipEndX)) { break; }

            // markPenX holds the pen before centring, so the next character in the group starts at
            // the same x.
            int markPenX = -1;
            boolean combining = false;
            int glyphWidth = baseWidth;

            // Characters of the Arabic presentation forms range are drawn centred over the following ones
            if (ch >= PRESENTATION_MARKS_FIRST && ch <= PRESENTATION_MARKS_LAST) {
                // Unlike charsWidth, i is not advanced here: the following characters are
                // still drawn in their own iterations.
                int next = i;
                while (++next < length) {
                    char nextCh = text.readChar(text.getAddress() + (next << 1));
                    if (nextCh < PRESENTATION_FORMS_FIRST || nextCh > PRESENTATION_FORMS_LAST) {
                        break;
                    }
                    markPenX = penX;
                    combining = true;
                    if (widthTable != null) {
                        int nextIdx = findCharIndex(displayDriver, charTable, nextCh, glyphCount, charCodeSize);
                        int nextW;
                        if (nextIdx < 0) { nextW = 7; } else { nextW = getGlyphWidth(displayDriver, slot, widthTable, nextIdx); }
                        glyphWidth = glyphWidth > nextW ? glyphWidth : nextW;
                    }
                    if (nextCh >= PRESENTATION_LETTERS_FIRST) { break; }
                }
                // The mark is shifted right by half of the difference between the group width and
                // its own width. A group 8 wide with a 4-pixel mark moves it 2 pixels.
                penX += glyphWidth - baseWidth >> 1;
            }
            // Glyph bytes are located from the data base. Long offsets are 4-byte entries holding
            // byte counts. Short offsets are 2-byte entries counting rows of glyphHeight bytes, so
            // an entry of 5 at height 12 adds 60.
            int glyphOffset = glyphDataBase;
            if (widthTable == null) {
                glyphOffset += glyphSize * charIndex;
            } else {
                if (longOffsets) {
                    glyphOffset += displayDriver.readInt(offsetTable.getAddress() + (charIndex << 2));
                } else {
                    int shortOffset = displayDriver.readChar(offsetTable.getAddress() + (charIndex << 1));
                    glyphOffset += shortOffset * glyphHeight;
                }
            }
            // drawBitmapRows draws this many columns per row, so the width has to be the current
            // glyph's advance.
            header.set(BitmapHeader.OFFSET_WIDTH, (char)baseWidth);
            // Starting slant pixels to the right lets the per-row left shift of a slanted glyph
            // end at penX on the bottom rows.
            int err2 = this.drawGlyph(displayDriver, viewport, slot, glyphOffset, pixelsPerByte, header, penX + slant, startY);
            // A nonzero result from drawGlyph ends the text and is returned to the caller.
            if (err2 != 0) { return err2; }
            if (combining) {
                // After a combining mark the pen goes back to markPenX, so the character that
                // follows overlays the mark.
                penX = markPenX;
            } else {
                penX += baseWidth;
                // Only proportional fonts widen the advance by the bold pixel. Monospace bold
                // glyphs stay in their fixed cell.
                if (widthTable != null && bold) { ++penX; }
            }
            // Drawing stops once the pen passes the right clip edge, because any later glyph would
            // be fully clipped.
            if (penX <= clipEndX) continue;
            break outer;
        }
        // On truncation, three pixels two apart are drawn on the bottom row just after the last
        // glyph, and 7 pixels are reserved for them. This is the same 7 that needsEllipsis holds
        // back.
        if (truncated) {
            // The dots go one row above the baseline row, for example row 18 for a startY of 10
            // and a baseline of 9.
            int ellipsisRow = startY + baseline - 1;
            if (ellipsisRow <= clipEndY && ellipsisRow >= clipY) {
                // The dots land at penX + 1, penX + 3 and penX + 5, and each one is dropped if it
                // lies beyond the right clip edge.
                int tx = penX;
                int color = viewport.color;
                if (++tx <= clipEndX) {
                    displayDriver.drawPixelNative(viewport, nativeId, tx, ellipsisRow, color);
                }
                if ((tx += 2) <= clipEndX) {
                    displayDriver.drawPixelNative(viewport, nativeId, tx, ellipsisRow, color);
                }
                if ((tx += 2) <= clipEndX) {
                    displayDriver.drawPixelNative(viewport, nativeId, tx, ellipsisRow, color);
                }
            }
            // The pen moves past the reserved 7 pixels so the underline also runs under the dots.
            penX += 7;
        }
        // Font handle flag 4 underlines the text two rows below the baseline, up to the last
        // pixel plus the slant.
        if ((fontHandle & 4) == 4) {
            // The underline runs from the start x to the last pen pixel plus the slant, on row
            // startY + baseline + 2.
            displayDriver.drawHorizontalLine(viewportId, startX, penX - 1 + slant, startY + baseline + 2, 0, true, false);
        }
        return 0;
    }
    
    /**
     * Truncation is needed only when the ellipsis is requested and this is not the last character.
     * It happens when the advance plus 7 pixels for the dots would pass the right edge.
     */
    private boolean needsEllipsis(boolean ellipsis, int i, int length, int penX, int advance, int clipEndX) {
        // For penX 90, an advance of 6 and a right edge of 100, the end is 90 + 6 + 7 - 1 = 102,
        // which is past 100, so the text is truncated. A last character is always drawn, even if
        // it is clipped.
        return ellipsis && i != length - 1 && penX + advance + 7 - 1 > clipEndX;
    }

    /**
     * Fills the glyph header used for drawing. Offset 0 holds the font handle, 6 the line height, 8
     * the value mask (1 << bpp) - 1, 9 the font alpha adjustment, 10 the mask of the top bpp bits
     * and 11 the bpp in its low nibble.
     */
    @Override
    public void fillGlyphHeader(BitmapHeader header, DisplayDriver displayDriver, int fontHandle) {
        // The header is filled from the slot that the handle names. The width at offset 4 is left
        // for the callers to set for each glyph.
        ByteSource slot = getSlotByHandle(fontHandle);
        int lineHeight = getLineHeight(displayDriver, slot);
        int bpp = getBitsPerPixel(slot);
        byte alphaAdjustment = 0;
        byte mask;
        byte bppMask;
        if (bpp == 1) {
            // At 1 bpp the pixel mask is the top bit (-128 as a byte) and the value mask is 1. No
            // alpha adjustment is asked for.
            mask = -128;
            bppMask = 1;
        } else {
            alphaAdjustment = displayDriver.getFontAlphaAdjustment(bpp);
            // 65408 shifted right by bpp - 1 and cut to 8 bits keeps the top bpp bits: bpp 2 gives
            // 0xC0 and bpp 4 gives 0xF0.
            mask = (byte)(65408 >> bpp - 1 & 255);
            // The value mask is the largest pixel value: 3 at 2 bpp and 15 at 4 bpp.
            bppMask = (byte)((1 << bpp) - 1);
        }
        header.set(BitmapHeader.OFFSET_FONT_HANDLE, fontHandle);
        header.set(BitmapHeader.OFFSET_HEIGHT, (char)lineHeight);
        header.set(BitmapHeader.OFFSET_VALUE_MASK, bppMask);
        header.set(BitmapHeader.OFFSET_ALPHA_ADJUSTMENT, alphaAdjustment);
        header.set(BitmapHeader.OFFSET_PIXEL_MASK, mask);
        // Only the bpp is written, into the low nibble. The missing-glyph flag 16 starts cleared.
        header.set(BitmapHeader.OFFSET_BPP_FLAGS, encodeBpp(bpp));
    }

    @Override
    public boolean prepareGlyphPen(PenState pen, DisplayDriver displayDriver, int fontHandle, char symbol) {
        // The pen is filled as a glyph header and then located. The result is false for a space, a
        // tab or a layout load error, and true otherwise.
        this.fillGlyphHeader(pen, displayDriver, fontHandle);
        return locateGlyph(pen, displayDriver, symbol);
    }

    @Override
    public void drawGlyphPen(PenState pen, DisplayDriver displayDriver, int viewportId, int x, int y) {
        Viewport viewport = displayDriver.offscreens[viewportId];
        // The width here is the full cell that locateGlyph stored, including the bold pixel and
        // the slant.
        int width = pen.getChar(BitmapHeader.OFFSET_WIDTH);
        int height = pen.getChar(BitmapHeader.OFFSET_HEIGHT);
        // Like drawChars, a glyph that starts right of or below the clip, ends left of it, or
        // covers hidden rows is not drawn.
        if (x > viewport.clipRight || y > viewport.clipBottom) {
            return;
        }
        if (x + width <= viewport.clipLeft) {
            return;
        }
        if (!displayDriver.isRowRangeVisible(viewport, y, y + height - 1)) {
            return;
        }
        // Flag 16 in byte 11 marks a missing glyph, which is outlined as a box instead of drawn
        // from bitmap data.
        boolean missingGlyph = BitUtil.hasFlag(pen.getByte(BitmapHeader.OFFSET_BPP_FLAGS), 16);
        if (missingGlyph) {
            // For a missing glyph, locateGlyph stored the box size as advance - 2 wide and
            // baseline tall, and both are read back here.
            displayDriver.drawRectangleOutline(viewportId, x, y, width, pen.getChar(BitmapHeader.OFFSET_HEIGHT), 0, true);
        } else {
            int fontHandle = pen.getInt(BitmapHeader.OFFSET_FONT_HANDLE);
            int slant = isItalic(fontHandle) ? height / 3 : 0;
            ByteSource slot = getSlotByHandle(fontHandle);
            // drawBitmapRows reads the glyph's own row width at 4, without the bold pixel and the
            // slant that the cell width adds; the cell width is put back after.
            pen.set(BitmapHeader.OFFSET_WIDTH, (char)(width - slant - (isBold(fontHandle) ? 1 : 0)));
            // As in drawChars, the glyph starts slant pixels to the right, and drawBitmapRows
            // moves later rows left.
            this.drawBitmapRows(displayDriver, viewport, slot.getAddress() + pen.getInt(BitmapHeader.OFFSET_GLYPH_DATA), pen, x + slant, y);
            // Putting the cell width back keeps the pen usable for another drawGlyphPen call.
            pen.set(BitmapHeader.OFFSET_WIDTH, (char)width);
        }
    }
    
    /**
     * Reads the font handle that fillGlyphHeader stored, so it has to follow that call on the same
     * pen.
     */
    private boolean locateGlyph(PenState pen, DisplayDriver displayDriver, char symbol) {
        if (symbol != SPACE && symbol != TAB) {
            int fontHandle = pen.getInt(BitmapHeader.OFFSET_FONT_HANDLE);
            ByteSource slot = getSlotByHandle(fontHandle);
            int glyphCount = getGlyphCount(displayDriver, slot);
            int charCodeSize = getCharCodeSize(displayDriver, slot);
            LayoutState tables = new LayoutState(0);
            if (loadLayoutState(displayDriver, fontHandle, tables) != 0) {
                return false;
            }

            ByteSource charTable = tables.getCharTable();
            ByteSource widthTable = tables.getWidthTable();
            ByteSource offsetTable = tables.getOffsetTable();
            int glyphDataBase = tables.getInt(12);

            int charIndex = findCharIndex(displayDriver, charTable, symbol, glyphCount, charCodeSize);
            if (charIndex == -1) {
                int advance = widthTable == null ? getDefaultAdvance(displayDriver, slot) : 7;
                // The missing box matches drawChars: advance - 2 wide and baseline tall, with the
                // default advance in monospace and 7 otherwise.
                pen.set(BitmapHeader.OFFSET_WIDTH, (char)(advance - 2));
                pen.set(BitmapHeader.OFFSET_HEIGHT, (char)getBaseline(displayDriver, slot));
                // Flag 16 lies above the bpp nibble in byte 11, so setting it leaves lowNibble
                // unchanged.
                pen.set(BitmapHeader.OFFSET_BPP_FLAGS, BitUtil.setFlag(pen.getByte(BitmapHeader.OFFSET_BPP_FLAGS), 16));
                return true;
            }

            // The height is still the line height written by fillGlyphHeader, and the short
            // offsets use it as their row size.
            int glyphHeight = pen.getChar(BitmapHeader.OFFSET_HEIGHT);
            byte bpp = lowNibble(pen.getByte(BitmapHeader.OFFSET_BPP_FLAGS));

            int glyphOffset;
            int advance;
            // Glyph bytes are located as in drawChars: by fixed size in monospace, or through
            // 4-byte byte offsets or 2-byte row offsets.
            if (widthTable == null) {
                advance = getDefaultAdvance(displayDriver, slot);
                int glyphSize = glyphByteSize(advance, bpp, glyphHeight);
                glyphOffset = glyphDataBase + glyphSize * charIndex;
            } else {
                advance = getGlyphWidth(displayDriver, slot, widthTable, charIndex);
                if (hasLongOffsets(displayDriver, slot)) {
                    glyphOffset = glyphDataBase + displayDriver.readInt(offsetTable.getAddress() + (charIndex << 2));
                } else {
                    int shortOffset = displayDriver.readChar(offsetTable.getAddress() + (charIndex << 1));
                    glyphOffset = glyphDataBase + shortOffset * glyphHeight;
                }
            }

            // The width stored at 4 includes the bold pixel and the slant, so drawGlyphPen covers
            // the full cell.
            if (isBold(fontHandle)) {
                ++advance;
            }
            if (isItalic(fontHandle)) {
                advance += glyphHeight / 3;
            }
            pen.set(BitmapHeader.OFFSET_WIDTH, (char)advance);
            // The offset is stored relative to the slot, and drawGlyphPen adds the slot address
            // when it draws.
            pen.set(BitmapHeader.OFFSET_GLYPH_DATA, glyphOffset);
            return true;
        }
        return false;
    }

    /**
     * The base version ignores pixelsPerByte and draws from the slot address plus the glyph
     * offset. Subclasses can replace the drawing.
     */
    protected int drawGlyph(DisplayDriver displayDriver, Viewport viewport, ByteSource slot, int glyphOffset, int pixelsPerByte, BitmapHeader header, int startX, int startY) {
        return this.drawBitmapRows(displayDriver, viewport, slot.getAddress() + glyphOffset, header, startX, startY);
    }

    /**
     * Draws glyph rows read from memory starting at address. Pixels are packed most significant bit
     * first, and each row starts on a new byte.
     */
    protected int drawBitmapRows(DisplayDriver displayDriver, Viewport viewport, int address, BitmapHeader header, int startX, int startY) {
        int x = startX;
        int y = startY;
        int fontHandle = header.getInt(BitmapHeader.OFFSET_FONT_HANDLE);
        boolean italic = isItalic(fontHandle);
        boolean bold = isBold(fontHandle);
        byte bpp = lowNibble(header.getByte(BitmapHeader.OFFSET_BPP_FLAGS));
        // Pixels per byte follow from bpp: 8 at 1 bpp, 4 at 2 bpp and 2 at 4 bpp.
        int pixelsPerByte = 8 / bpp;
        int pixelsLeft = 0;
        byte rowValue = 0;
        // remainingRows counts down to 0 inclusive, so a height of 12 draws 12 rows.
        int remainingRows = header.getChar(BitmapHeader.OFFSET_HEIGHT) - 1;
        int rowWidth = header.getChar(BitmapHeader.OFFSET_WIDTH);
        byte bppMask = header.getByte(BitmapHeader.OFFSET_VALUE_MASK);
        byte alphaAdjustment = header.getByte(BitmapHeader.OFFSET_ALPHA_ADJUSTMENT);
        byte mask = header.getByte(BitmapHeader.OFFSET_PIXEL_MASK);
        int rowStart = x;
        // rowEnd is the last column of a row, inclusive: a start of 20 and a width of 5 give 24.
        int rowEnd = rowWidth + (x - 1);
        byte lastByte = 0;
        // wroteThisPass marks that a bold row has already received its extra column.
        boolean wroteThisPass = false;
        short clipX = viewport.clipLeft;
        short clipEndX = viewport.clipRight;
        short clipY = viewport.clipTop;
        short clipEndY = viewport.clipBottom;
        int color = viewport.color;
        int nativeId = viewport.offscreenId;

        while (remainingRows >= 0) {
            // pixelsLeft is the number of pixels left in the current byte; at 0 the next byte is
            // read.
            if (pixelsLeft <= 0) {
                pixelsLeft = pixelsPerByte;
                byte previousByte = lastByte;
                lastByte = Memory.getInstance().readByte(address++);
                rowValue = lastByte;
                // In bold, each pixel is ORed with its left neighbour, making strokes one
                // pixel wider. The previous byte's last pixel carries into the top position.
                if (bold) {
                    // Widen each pixel by one, carrying the last pixel of the previous byte
                    rowValue = (byte)(rowValue | (rowValue & 255) >>> bpp | previousByte << 8 - bpp & mask);
                }
            }
            // Only the top pixel of rowValue is drawn. Shifting left after each column brings the
            // next pixel up.
            int pixelBits = rowValue & mask;
            if (pixelBits != 0
                && x >= clipX && y >= clipY
                && x <= clipEndX && y <= clipEndY) {
                int pixelColor;
                // A pixel at its full value takes the viewport colour directly. Partial values are
                // shifted down to 0..bppMask and shaded.
                if (pixelBits == mask) {
                    pixelColor = color;
                } else {
                    pixelColor = this.applyGlyphShade(displayDriver, viewport, x, y, (rowValue & 255 & mask) >>> 8 - bpp, bppMask, alphaAdjustment);
                }
                displayDriver.drawPixelNative(viewport, nativeId, x, y, pixelColor);
            }
            if (++x > rowEnd) {
                // Bold rows get one extra column past rowEnd. If the last pixel was the last one
                // in its byte, rowValue is not shifted, so the extra column repeats it.
                if (bold && !wroteThisPass) {
                    wroteThisPass = true;
                    if (pixelsLeft != 1) {
                        rowValue = (byte)(rowValue << bpp);
                    }
                    continue;
                }
                // Italic moves the row start left after each row whose remainingRows is a multiple
                // of 3. At height 12, rows 11 to 9 start at startX, rows 8 to 6 one pixel left,
                // rows 5 to 3 two left and rows 2 to 0 three left.
                if (italic && (remainingRows % 3) == 0) {
                    --rowStart;
                    --rowEnd;
                }
                x = rowStart;
                ++y;
                --remainingRows;
                // Resetting pixelsLeft and lastByte makes the next row begin on a fresh byte with
                // no carried pixel.
                pixelsLeft = 0;
                lastByte = 0;
                wroteThisPass = false;
                continue;
            }
            // The next pixel of the byte moves into the top bits, and pixelsLeft counts it as
            // used.
            rowValue = (byte)(rowValue << bpp);
            --pixelsLeft;
        }
        return 0;
    }

    /**
     * Scaled version of drawChars: glyph sizes and advances are multiplied by scaleX and scaleY,
     * and each output pixel is sampled bilinearly from the source bitmap.
     */
    @Override
    public int drawScaledChars(DisplayDriver displayDriver, int viewportId, int fontHandle, int x, int y, ByteSource text, int length, int width, float scaleX, float scaleY) {
        int startX = x;
        int startY = y;
        Viewport viewport = displayDriver.offscreens[viewportId];
        int color = viewport.color;
        short clipX = viewport.clipLeft;
        short clipEndX = viewport.clipRight;
        short clipY = viewport.clipTop;
        short clipEndY = viewport.clipBottom;
        // The requested width is scaled and truncated before the clip test, so 33 at a scale of
        // 1.5 gives 49.
        int scaledWidth = (int)(width * scaleX);
        if (x > clipEndX || y > clipEndY || x + scaledWidth <= clipX) {
            return 0;
        }

        ByteSource slot = getSlotByHandle(fontHandle);
        int glyphCount = getGlyphCount(displayDriver, slot);
        int charCodeSize = getCharCodeSize(displayDriver, slot);
        boolean longOffsets = hasLongOffsets(displayDriver, slot);

        LayoutState tables = new LayoutState(0);
        int err = loadLayoutState(displayDriver, fontHandle, tables);
        if (err != 0) {
            return err;
        }
        ByteSource charTable = tables.getCharTable();
        ByteSource widthTable = tables.getWidthTable();
        ByteSource offsetTable = tables.getOffsetTable();
        int glyphDataBase = tables.getInt(12);

        int lineHeight = getLineHeight(displayDriver, slot);
        // Pixel sizes are truncated: a line height of 12 at scaleY 1.5 gives 18, and a baseline of
        // 9 gives 13.
        int lineHeightPx = (int)(lineHeight * scaleY);
        int baseline = getBaseline(displayDriver, slot);
        int baselinePx = (int)(baseline * scaleY);
        int baseAdvance = getDefaultAdvance(displayDriver, slot);
        int baseAdvancePx = (int)(baseAdvance * scaleX);

        boolean ellipsis = BitUtil.hasFlag(viewport.stateFlags, Viewport.FLAG_ELLIPSIS);
        int bpp = this.getBitsPerPixel(slot);
        int pixelsPerByte = 8 / bpp;
        byte alphaAdjustment = displayDriver.getFontAlphaAdjustment(bpp);
        // These masks are the same as in fillGlyphHeader but are computed for every bpp. At 1 bpp
        // they give 0x80 and 1, and an alpha adjustment is requested at 1 bpp as well.
        byte mask = (byte)(65408 >> bpp - 1 & 255);
        byte bppMask = (byte)((1 << bpp) - 1);

        if (y + lineHeightPx <= clipY) {
            return 0;
        }

        if (ellipsis && x + scaledWidth - 1 <= clipEndX) {
            ellipsis = false;
        }

        boolean truncated = false;
        boolean bold = isBold(fontHandle);
        boolean italic = isItalic(fontHandle);
        int slant = italic ? lineHeightPx / 3 : 0;
        float missingWidthPx = widthTable == null ? baseAdvancePx : 7;
        int nativeId = viewport.offscreenId;
        int glyphSize = 0;
        if (widthTable == null) {
            // Glyph sizes use the unscaled advance and height, because the source bitmaps are not
            // scaled.
            glyphSize = glyphByteSize(baseAdvance, bpp, lineHeight);
        }

        if (!displayDriver.isRowRangeVisible(viewport, startY, startY + lineHeightPx - 1)) {
            return 0;
        }

        float penX = x;

        AlphaBlend.initBlender(viewport);
        // rowStep is the number of source rows per output row. For 12 rows drawn as 18 it is 11 /
        // 18, so output row 17 samples near row 10.4 and the row below stays inside the glyph.
        float rowStep = (float)(lineHeight - 1) / lineHeightPx;
        int i = -1;
    outer:
        while (++i < length) {
            char symbol = text.readChar(text.getAddress() + (i << 1));
            if (symbol == SPACE) {
                float sp = getSpaceWidth(displayDriver, slot) * scaleX;
                // Widths are truncated to int only for the truncation test. The pen keeps its
                // fractional position.
                truncated = this.needsEllipsis(ellipsis, i, length, (int)penX, (int)sp, clipEndX);
                if (truncated) { break; }
                penX += sp;
                continue;
            }
            if (symbol == TAB) {
                float tabw = getTabWidth(displayDriver, slot) * scaleX;
                truncated = this.needsEllipsis(ellipsis, i, length, (int)penX, (int)tabw, clipEndX);
                if (truncated) { break; }
                penX += tabw;
                continue;
            }
            int charIndex = findCharIndex(displayDriver, charTable, symbol, glyphCount, charCodeSize);
            if (charIndex < 0) {
                truncated = this.needsEllipsis(ellipsis, i, length, (int)penX, 7, clipEndX);
                if (truncated) { break; }
                displayDriver.drawRectangleOutline(viewportId, (int)penX, startY, (int)missingWidthPx - 2, baselinePx, 0, true);
                penX += missingWidthPx;
                // Bold adds one scaled pixel after a missing box.
                if (bold) { penX += scaleX; }
                continue;
            }
            int charWidth = widthTable == null ? baseAdvance : getGlyphWidth(displayDriver, slot, widthTable, charIndex);
            // columnStep maps output columns back onto source columns. For a width of 8 at scaleX
            // 2 it is 7 / 16, so column 15 samples 6.56.
            float columnStep = (charWidth - 1) / (charWidth * scaleX);
            float charWidthPx = charWidth * scaleX;
            truncated = this.needsEllipsis(ellipsis, i, length, (int)penX, (int)charWidthPx, clipEndX);
            if (truncated) { break; }
            float markPenX = -1.0f;
            boolean combining = false;
            float glyphWidth = charWidth;
            // Characters of the Arabic presentation forms range are drawn centred over the following ones
            if (symbol >= PRESENTATION_MARKS_FIRST && symbol <= PRESENTATION_MARKS_LAST) {
                int next = i;
                while (++next < length) {
                    char nextCh = text.readChar(text.getAddress() + (next << 1));
                    if (nextCh < PRESENTATION_FORMS_FIRST || nextCh > PRESENTATION_FORMS_LAST) {
                        break;
                    }
                    markPenX = penX;
                    combining = true;
                    if (widthTable != null) {
                        int nextIdx = findCharIndex(displayDriver, charTable, nextCh, glyphCount, charCodeSize);
                        int nextW = nextIdx < 0 ? 7 : getGlyphWidth(displayDriver, slot, widthTable, nextIdx);
                        glyphWidth = glyphWidth > nextW ? glyphWidth : nextW;
                    }
                    if (nextCh >= PRESENTATION_LETTERS_FIRST) { break; }
                }
                // The scaled difference is truncated before halving. A difference of 3 at scale
                // 1.5 gives 4, then 2.
                penX += (int)((glyphWidth - charWidth) * scaleX) >> 1;
            }
            int glyphOffset = glyphDataBase;
            if (widthTable == null) {
                glyphOffset += glyphSize * charIndex;
            } else {
                if (longOffsets) {
                    glyphOffset += displayDriver.readInt(offsetTable.getAddress() + (charIndex << 2));
                } else {
                    int shortOffset = displayDriver.readChar(offsetTable.getAddress() + (charIndex << 1));
                    // Short offsets count unscaled rows, so they are multiplied by the source line
                    // height.
                    glyphOffset += shortOffset * lineHeight;
                }
            }
            float gX = 0.0f;
            float gY = 0.0f;
            // Each source row fills whole bytes: a width of 10 at 1 bpp takes 2 bytes.
            int bytesPerRow = ceilDivide(charWidth, pixelsPerByte);
            for (int mapRow = 0; mapRow < lineHeightPx; ++mapRow) {
                gX = 0.0f;
                // The float bound gives ceil(charWidthPx) columns, so a width of 7.5 draws 8.
                for (int mapCol = 0; mapCol < charWidthPx; ++mapCol) {
                    int px = (int)gX;
                    int py = (int)gY;
                    float dx = gX - px;
                    float dy = gY - py;
                    // Destination pixels start at the truncated pen position. The slant is not
                    // applied to scaled glyphs.
                    int ix = (int)penX + mapCol;
                    int iy = startY + mapRow;
                    if (ix >= clipX && iy >= clipY && ix <= clipEndX && iy <= clipEndY) {
                        int sample = sampleScaledPixel(slot, glyphOffset, px, py, bpp, pixelsPerByte, bytesPerRow, mask, charWidth, lineHeight, dx, dy);
                        // A negative sample is returned as an error. The base interpolation only
                        // produces values of 0 or more.
                        if (sample < 0) {
                            return sample;
                        }
                        // Every pixel of the cell inside the clip is drawn through
                        // applyGlyphShade, including zero samples, which drawBitmapRows skips.
                        displayDriver.drawPixelNative(viewport, nativeId, ix, iy, applyGlyphShade(displayDriver, viewport, ix, iy, sample, bppMask, alphaAdjustment));
                    }
                    gX += columnStep;
                }
                gY += rowStep;
            }
            if (combining) {
                penX = markPenX;
            } else {
                penX += charWidthPx;
                if (widthTable != null && bold) {
                    penX += scaleX;
                }
            }
            if (!(penX > clipEndX)) continue;
            break outer;
        }
        // The dots and the 7-pixel reservation are not scaled and match drawChars.
        if (truncated) {
            int ellipsisRow = startY + baselinePx - 1;
            if (ellipsisRow <= clipEndY && ellipsisRow >= clipY) {
                int tx = (int)penX;
                if (++tx <= clipEndX) {
                    displayDriver.drawPixelNative(viewport, nativeId, tx, ellipsisRow, color);
                }
                if ((tx += 2) <= clipEndX) {
                    displayDriver.drawPixelNative(viewport, nativeId, tx, ellipsisRow, color);
                }
                if ((tx += 2) <= clipEndX) {
                    displayDriver.drawPixelNative(viewport, nativeId, tx, ellipsisRow, color);
                }
            }
            penX += 7.0f;
        }
        if ((fontHandle & 4) == 4) {
            // The underline uses the scaled baseline. Here the slant only lengthens the underline.
            displayDriver.drawHorizontalLine(viewportId, startX, (int)(penX - 1.0f + slant), startY + baselinePx + 2, 0, true, false);
        }
        return 0;
    }

    protected int ceilDivide(int numerator, int denominator) {
        // Rounds up in float: 10 / 8 = 1.25 gives 2.
        return (int) Math.ceil((float) numerator/denominator);
    }

    protected int sampleScaledPixel(ByteSource slot,
                                    int glyphOffset,
                                    int px,
                                    int py,
                                    int bpp,
                                    int pixelsPerByte,
                                    int bytesPerRow,
                                    int mask,
                                    int charWidth,
                                    int lineHeight,
                                    float dx,
                                    float dy) {
        // The base version ignores charWidth and lineHeight and interpolates at the glyph's
        // address. Subclasses can replace it.
        return interpolateBilinear(slot.getAddress() + glyphOffset, px, py, bpp, pixelsPerByte, bytesPerRow, mask, dx, dy);
    }

    protected int interpolateBilinear(int address,
                                      int px,
                                      int py,
                                      int bpp,
                                      int pixelsPerByte,
                                      int bytesPerRow,
                                      int mask,
                                      float dx,
                                      float dy) {
        // Rows are bytesPerRow apart, so row py starts bytesPerRow * py bytes into the glyph.
        int rowAddress = address + bytesPerRow * py;
        // At 2 bpp, px 5 lies in byte 1 as pixel 1, and its right neighbour px 6 is pixel 2 of the
        // same byte.
        int b00 = (rowAddress + (px / pixelsPerByte));
        int b10 = (rowAddress + ((px + 1) / pixelsPerByte));
        int x0 = (px % pixelsPerByte);
        int x1 = ((px + 1) % pixelsPerByte);
        int v00 = extractBits(bpp, mask, b00, x0);
        int v10 = extractBits(bpp, mask, b10, x1);
        // The lower neighbours are read from the same columns one row further on.
        int b01 = (b00 + bytesPerRow);
        int b11 = (b10 + bytesPerRow);
        int v01 = extractBits(bpp, mask, b01, x0);
        int v11 = extractBits(bpp, mask, b11, x1);
        // The four weights add up to 1: with dx 0.25 and dy 0 the result is 0.75 * v00 + 0.25 *
        // v10, rounded.
        return Math.round(v00 * (1.0f - dx) * (1.0f - dy) + v10 * dx * (1.0f - dy)
                + v01 * dy * (1.0f - dx) + v11 * (dx * dy));
    }

    private int extractBits(int bpp, int mask, int addr, int offset) {
        int unsigned = Memory.getInstance().readByte(addr) & 255;
        // The wanted pixel is shifted up to the top bits, masked and moved down. At 2 bpp, byte
        // 0b00110000 at offset 1 gives 3.
        int shifted = (unsigned << offset * bpp) & 255;
        return (shifted & mask) >>> 8 - bpp;
    }

    /**
     * Spreads a bpp-bit value over 8 bits by repetition, using case fallthrough: 1 bpp value 1
     * becomes 0xFF, 2 bpp value 2 becomes 0b10101010 and 4 bpp value 0xA becomes 0xAA.
     */
    private int applyGlyphShade(DisplayDriver displayDriver, Viewport viewport, int x, int y, int sample, byte bppMask, byte alphaAdjustment) {
        // A mask with no case, such as the byte value of 8-bit data, leaves the sample unchanged.
        switch (bppMask) {
            case 1: sample |= sample << 1;
            case 3: sample |= sample << 2;
            case 15: sample |= sample << 4;
        }
        // The spread value is passed with the alpha adjustment to AlphaBlend.adjustedPixel at the
        // target x and y.
        return AlphaBlend.adjustedPixel(displayDriver, viewport, x, y, sample, alphaAdjustment);
    }

    /**
     * Spreads the value the same way as applyGlyphShade but blends through AlphaBlend.blendOffset,
     * which takes no driver or viewport.
     */
    private int applyBitShade(int x, int y, int sample, byte bppMask, byte alphaAdjustment) {
        switch (bppMask) {
            case 1: sample |= sample << 1;
            case 3: sample |= sample << 2;
            case 15: sample |= sample << 4;
        }
        return AlphaBlend.blendOffset(sample, x, y, alphaAdjustment);
    }

    // Binary search in the character table; charCodeSize is the entry size in bytes
    private int findCharIndex(DisplaySystem displaySystem, ByteSource charTable, char symbol, int glyphCount, int charCodeSize) {
        // Returns the entry index, -1 when the symbol is below the first entry or glyphCount is 0,
        // -2 when above the last and -3 when absent. Callers treat any negative value as a missing
        // character.
        int position = 0;
        // The first and last entries are checked before the search, so a symbol outside the table
        // range returns without the loop.
        char entry = this.charAt(displaySystem, charTable, position, charCodeSize);
        if (entry == symbol) {
            return position;
        }
        if (symbol < entry || glyphCount == 0) {
            return -1;
        }
        // position is a byte offset. With charCodeSize 2 it is halved to give the entry index
        // returned.
        position = (glyphCount - 1) * charCodeSize;
        entry = this.charAt(displaySystem, charTable, position, charCodeSize);
        if (entry == symbol) {
            // With one-byte entries the byte offset is already the index.
            if (charCodeSize == 2) {
                return position >> 1;
            }
            return position;
        }
        if (symbol > entry) {
            return -2;
        }
        // min and max are byte offsets of entries known not to match. The search ends with -3 once
        // they are neighbouring entries.
        int min = 0;
        int max = position;
        do {
            position = min + (max - min >> 1);
            if (charCodeSize == 2) {
                // For 2-byte entries the midpoint must fall on an entry boundary: min 0 and max 6
                // give 3, which must become 4 to read a whole entry.
                position = BitUtil.alignUp(position, 2);
            }
            char value = this.charAt(displaySystem, charTable, position, charCodeSize);
            if (value == symbol) {
                if (charCodeSize == 2) {
                    return position >> 1;
                }
                return position;
            }
            if (symbol < value) {
                max = position;
            } else {
                min = position;
            }
        } while (min + charCodeSize != max);
        return -3;
    }

    private int glyphByteSize(int charWidth, int bpp, int lineHeight) {
        // Each row is rounded up to whole bytes: width 10 at 2 bpp is 20 bits, aligned to 24,
        // which is 3 bytes per row.
        int rowBits = charWidth * bpp;
        return BitUtil.alignUp(rowBits, 8) * lineHeight >> 3;
    }

    /**
     * The bpp goes into byte 11 as is. lowNibble reads it back through NIBBLE_MASK, and flags such
     * as 16 are set above it.
     */
    private byte encodeBpp(int bpp) {
        return withBits((byte)0, bpp);
    }
    private byte lowNibble(byte in) {
        return (byte)(in & NIBBLE_MASK);
    }

    private byte withBits(byte word, int bpp) {
        return (byte)(word | bpp);
    }
    
    /**
     * A charCodeSize of 1 reads a single unsigned byte; any other size reads a 16-bit char at the
     * byte offset.
     */
    protected char charAt(DisplaySystem displaySystem, ByteSource source, int offset, int charCodeSize) {
        if (charCodeSize == 1) {
            // One-byte codes are read at an offset from source, while two-byte codes are read at
            // source.getAddress() plus the offset.
            return (char)BitUtil.readUnsignedByte(source, offset);
        } else {
            return displaySystem.readChar(source.getAddress() + offset);
        }
    }

    /**
     * The default of 1 bpp gives 8 pixels per byte and the 1-bit masks in fillGlyphHeader.
     * Subclasses return other depths.
     */
    protected int getBitsPerPixel(ByteSource slot) { return 1; }

    protected abstract int getLineHeight(DisplaySystem displaySystem, ByteSource slot);
    
    protected abstract int getTabWidth(DisplaySystem displaySystem, ByteSource slot);
    
    protected abstract int getSpaceWidth(DisplaySystem displaySystem, ByteSource slot);
    
    /**
     * Returns 0 after filling the character, width and offset tables and the glyph data base at
     * offset 12, and any other value is passed on by the callers as an error. A null width table
     * marks a monospace font.
     */
    protected abstract int loadLayoutState(DisplaySystem displaySystem, int fontHandle, LayoutState tables);

    protected abstract int getGlyphCount(DisplaySystem displaySystem, ByteSource slot);
    
    /**
     * Entry size of the character table in bytes: 1 reads unsigned bytes, and any other value
     * reads 16-bit chars.
     */
    protected abstract int getCharCodeSize(DisplaySystem displaySystem, ByteSource slot);
    
    protected abstract int getDefaultAdvance(DisplaySystem displaySystem, ByteSource slot);

    /**
     * Proportional width of the glyph at charIndex, used for both advances and glyph row widths.
     */
    protected abstract int getGlyphWidth(DisplaySystem displaySystem, ByteSource slot, ByteSource widthTable, int charIndex);

    /**
     * True selects 4-byte byte offsets, and false selects 2-byte offsets counted in rows.
     */
    protected abstract boolean hasLongOffsets(DisplaySystem displaySystem, ByteSource slot);
    
    protected abstract int getBaseline(DisplaySystem displaySystem, ByteSource slot);
}
