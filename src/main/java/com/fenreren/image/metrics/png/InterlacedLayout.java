package com.fenreren.image.metrics.png;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.selroTra.ByteAccess;

import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.Viewport;

////////////////////////////////////////////////////////////////////////////////////////
/// The PNG layout when "visual interlace" is used.
////////////////////////////////////////////////////////////////////////////////////////

public class InterlacedLayout extends ImageLayout  {

	/**
	 * Checks that the image is in interlaced mode.
	 * @see ImageLayout#accepts(ByteSource, int, int)
	 */
	@Override
	public boolean accepts(ByteSource source, int length, int hint) {
		if( !super.accepts(source, length, hint) )
			return false;
		// Mode 1 is the interlaced layout and SequentialLayout takes mode 0, so at most one of the
		// two accepts a given source.
		return readInterlaceMethod(source) == 1;
	}

	/** 
	 * Compute the size of the image data when in interlaced mode.
	 * @see ImageLayout#byteCount()
	 */
	@Override
	public int byteCount() {
		// Sum over the seven passes. A pass with no rows or no columns adds nothing, because
		// passHeight or passSize is 0 for it.
		int size = 0;

		for( int i=1; i<=7; i++ )
			size += passHeight(i) * passSize(i);

		return size;
	}

	/**
	 * Checks the filter byte of every row of every pass and undoes the filters in place.
	 * @see ImageLayout#unfilter(ByteSource, int)
	 */
	@Override
	public boolean unfilter(ByteSource source, int size) {
		// sampling:
		int step;
		// This is the byte distance to the left neighbour used by the filters, and sub-byte depths
		// still use 1. Example: depth 16 with 3 channels gives 6.
		if( depth < 8 )
			step = 1;
		else
			step = (depth/8)* channelCount();

		// Passes are stored back to back, so offset keeps running across them.
		int offset  = 0;

		for( int pass=1; pass <= 7; pass++ ) {
			int rowBytes = passSize(pass);
			int rows = passHeight(pass);

			// A pass with no rows holds no bytes, not even filter bytes, and is skipped.
			if( rows <= 0 )
				continue;

			// 1 row:
			if( offset + rowBytes > size )
				return false;

			// The first row of a pass has no row above it, so type 2 needs no check, like type 0.
			// Any type outside 0 to 4 rejects the data.
			switch( ByteAccess.readByte(source, offset) ) {
			case 0: // none
			case 2: // up
				break;
			case 1: // sub
				unfilterSub(step, source, offset+1, rowBytes-1);
				break;
			case 3: // average
				unfilterAverageFirstRow(step, source, offset+1, rowBytes-1);
				break;
			case 4: // paeth
				unfilterPaethFirstRow(step, source, offset+1, rowBytes-1);
				break;
			default:
				return false;
			}

			offset += rowBytes;

			// next rows:
			while( --rows > 0 ) {
				// Every row is bounded by size before its filter byte is read.
				if( offset + rowBytes > size )
					return false;

				switch( ByteAccess.readByte(source, offset) ) {
				case 0: // none
					break;
				case 1: // sub
					unfilterSub(step, source, offset+1, rowBytes-1);
					break;
				case 2: // up
					unfilterUp(rowBytes, source, offset+1, rowBytes-1);
					break;
				case 3: // average
					unfilterAverage(step, rowBytes, source, offset+1, rowBytes-1);
					break;
				case 4: // paeth
					unfilterPaeth(step, rowBytes, source, offset+1, rowBytes-1);
					break;
				default:
					return false;
				}

				offset += rowBytes;
			}
		}
		return true;
	}

	/** 
	 * Unpack the bytes from the source to the display in interlaced mode.
	 * @see ImageLayout#writeRows(ByteSource, int, int)
	 */
	@Override
	public void writeRows(ByteSource source, int limit, int imageLayer) {
		int pass, k, row, col, imageRow, passColumns;
		int pos = 0;
		int depth = this.depth;

		DisplayDriver display = getDisplay();
		Viewport viewport = getViewport(imageLayer, display);
		int nativeId = viewport.offscreenId;

		// pass runs from 0 to 6 to index the start and step tables, while passWidth and passHeight
		// take pass+1. imageRow is the current image row, passColumns the pixels per row and
		// passRows the rows of the pass.
		for( pass=0; pass <= 6; pass++ ) {
			imageRow = passStartRow()[pass];
			passColumns = passWidth(pass+1);
			int passRows = passHeight(pass+1);

			switch( colorType ) {
			case 0:
			case 3: {
				// indexed or gray:
				if( this.depth == 16 ) {
					// grayscale image with 2 bytes per component:
					for( row=0; row<passRows; row++, imageRow+=passRowStep()[pass] ) {
						pos++;  // skip leading filter byte
						col = passStartCol()[pass];
						for( k=0; k<passColumns; k++, col+=passColStep()[pass] ) {
							// Each sample is two bytes with the high byte first, so 0x12 then 0x34
							// gives 0x1234. The & 0xFF keeps each byte from sign-extending.
							int sample = (ByteAccess.readByte(source, pos) & 0xFF) << 8 | ByteAccess.readByte(source, pos+1) & 0xFF;
							pos += 2;
							display.drawPixelNative(viewport, nativeId, col, imageRow, grayColor(sample));
						}
					}
					break;
				}
				// Depth 2 gives mask 3, and shift starts at 6, so the first pixel sits in the top
				// two bits of the byte.
				int mask = (1<<depth)-1;
				boolean isPalette = colorType == 3;
				int value = 0;
				for( row=0; row<passRows; row++, imageRow+=passRowStep()[pass] ) {
					col = passStartCol()[pass];
					int shift = -1;

					for( k=0; k<passColumns; k++, col+=passColStep()[pass] ) {
						// At row start pos++ moves from the filter byte to the first data byte.
						// Later it moves to the next data byte once every pixel of the current
						// byte is read.
						if( shift < 0 ) {
							pos++;
							shift = 8-depth;
							value = ByteAccess.readByte(source, pos) & 0xFF;
						}
						display.drawPixelNative(viewport, nativeId, col, imageRow, isPalette ? paletteColor(value >>> shift & mask) : grayColor(value >>> shift & mask));

						shift -= depth;
					}
					// move past the last byte of the row
					if( shift != 8-depth )
						pos++;
				}
				break;
			}
			case 2:
			case 6: {
				// 1 or 2 bytes per component:
				int sampleSize = depth/8 * channelCount();
				for( row=0; row<passRows; row++, imageRow+=passRowStep()[pass] ) {
					pos++;  // skip leading filter byte
					col = passStartCol()[pass];
					for( k=0; k<passColumns; k++, col+=passColStep()[pass], pos+=sampleSize )
						display.drawPixelNative(viewport, nativeId, col, imageRow, trueColor(readTrueColorPixel(source, pos)));
				}
				break;
			}
			case 4: {
				// 1 or 2 bytes per component:
				int sampleSize = depth/8 * channelCount();
				for( row=0; row<passRows; row++, imageRow+=passRowStep()[pass] ) {
					pos++;  // skip leading filter byte
					col = passStartCol()[pass];
					for( k=0; k<passColumns; k++, col+=passColStep()[pass], pos+=sampleSize )
						display.drawPixelNative(viewport, nativeId, col, imageRow, grayColor(readGrayAlphaPixel(source, pos)));
				}
				break;
			}
			default:
				break;
			}
		}
	}

	////////////////
	// INTERNALS
	////////////////

	/////////////////////////////////////////////////////////////////
	/// Return the width (in pixels) of the PNG pass.
	/////////////////////////////////////////////////////////////////

	private int passWidth(int pass) {
		// These are the Adam7 column counts, where each pass takes columns from a start offset in
		// fixed steps, rounded up for the leftover. Example: width 10 gives 2, 1, 3, 2, 5, 5 and
		// 10 for passes 1 to 7.
		final int width = this.width;
		switch( pass ) {
		case 1: return (width>>3) + ((width&7) > 0 ? 1 : 0);
		case 2: return (width>>3) + ((width&7) > 4 ? 1 : 0);
		case 3: return (width>>2) + ((width&3) > 0 ? 1 : 0);
		case 4: return (width>>2) + ((width&3) > 2 ? 1 : 0);
		case 5: return (width>>1) + ((width&1) > 0 ? 1 : 0);
		case 6: return width>>1;
		case 7: return width;
		}
		// A pass outside 1 to 7 returns -1.
		return -1;
	}

	/////////////////////////////////////////////////////////////////
	/// Return the height (in pixels) of the PNG pass.
	/////////////////////////////////////////////////////////////////

	private int passHeight(int pass) {
		final int height = this.height;
		switch( pass ) {
		case 1: return (height>>3) + ((height&7) > 0 ? 1 : 0);
		case 2: return width>=5 ? (height>>3) + ((height&7) > 0 ? 1 : 0) : 0;
		case 3: return (height>>3) + ((height&7) > 4 ? 1 : 0);
		case 4: return width>=3 ? (height>>2) + ((height&3) > 0 ? 1 : 0) : 0;
		case 5: return (height>>2) + ((height&3) > 2 ? 1 : 0);
		case 6: return width>=2 ? (height>>1) + ((height&1) > 0 ? 1 : 0) : 0;
		case 7: return height>>1;
		}
		return -1;
	}


	////////////////////////////////////////////////////////////////////////
	/// Returns the number of bytes taken by one row of the specified pass.
	////////////////////////////////////////////////////////////////////////

	private int passSize(int pass) {
		int len = passWidth(pass);

		// Sub-byte depths pack 8/depth pixels per byte, rounded up, so depth 1 with 10 pixels
		// gives 2 bytes. Depth 16 takes 2 bytes per pixel.
		if( depth < 8 )
			len = len/(8/depth) + (len % (8/depth) == 0 ? 0 : 1);
		else
			len *= (depth/8);

		// The leading 1 is the row's filter byte. A pass without columns takes no bytes at all.
		if( len > 0 )
			return 1 + len * channelCount();

		return 0;
	}

}
