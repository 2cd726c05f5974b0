package com.fenreren.image.metrics.png;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.selroTra.ByteAccess;

import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.Viewport;

////////////////////////////////////////////////////////////////////////////////////////
/// The PNG layout when "visual interlace" is not used.
////////////////////////////////////////////////////////////////////////////////////////

 public class SequentialLayout extends ImageLayout {

	/**
	 * Checks that the image is not in interlaced mode. 
	 */
	@Override
	public boolean accepts(ByteSource source, int length, int hint) {
		if( !super.accepts(source, length, hint) )
			return false;
		// Only mode 0 is accepted here; mode 1 goes to InterlacedLayout.
		return readInterlaceMethod(source) == 0;
	}

	/**
	 * Returns the total size of the unpacked image data.
	 */
	@Override
	public int byteCount() {
		// rowBytes includes each row's filter byte, so this is the filtered size and not the pixel
		// bytes alone.
		return height * rowBytes();
	}

	/**
	 * Checks the filter byte of every row and undoes the filters in place.
	 */
	@Override
	public boolean unfilter(ByteSource source, int size) {
		// These are the same filter checks as a single interlaced pass that spans the whole image.
		final int rowSize = rowBytes();

		// sampling:
		int step;
		if( this.depth < 8 )
			step = 1;
		else
			step = (depth>>3) * channelCount();

		int pos  = 0;
		int rows = height;

		if( rows > 0 ) {
			// 1 row:
			if( pos+rowSize > size )
				return false;

			// The first row has nothing above it, so type 2 is accepted as is. Types above 4
			// reject the data.
			switch( ByteAccess.readByte(source, pos) ) {
			case 0: // none
			case 2: // up
				break;
			case 1: // sub
				unfilterSub(step, source, pos+1, rowSize-1);
				break;
			case 3: // average
				unfilterAverageFirstRow(step, source, pos+1, rowSize-1);
				break;
			case 4: // paeth
				unfilterPaethFirstRow(step, source, pos+1, rowSize-1);
				break;
			default:
				return false;
			}

			pos += rowSize;

			// next rows:
			while( --rows > 0 ) {
				if( pos+rowSize > size )
					return false;

				switch( ByteAccess.readByte(source, pos) ) {
				case 0: // none
					break;
				case 1: // sub
					unfilterSub(step, source, pos+1, rowSize-1);
					break;
				case 2: // up
					unfilterUp(rowSize, source, pos+1, rowSize-1);
					break;
				case 3: // average
					unfilterAverage(step, rowSize, source, pos+1, rowSize-1);
					break;
				case 4: // paeth
					unfilterPaeth(step, rowSize, source, pos+1, rowSize-1);
					break;
				default:
					return false;
				}
				pos += rowSize;
			}
		}
		return true;
	}

	/**
	 * Unpack the bytes from the source to the display.
	 */
	@Override
	public void writeRows(ByteSource source, int limit, int imageLayer) {
		final int width = this.width;
		final int height = this.height;

		DisplayDriver display = getDisplay();
		Viewport viewport = getViewport(imageLayer, display);
		final int nativeId = viewport.offscreenId;

		final int depth = this.depth;
		final int rowSize = rowBytes();

		int pos=0;				// byte offset
		int row, col; 			// col,row coordinates
		int sample; 				// palette index or grey value

		switch( colorType ) {
		case 0:
		case 3: {
			boolean isPalette = colorType == 3;
			if( depth == 16 ) {
				// grayscale image with 2 bytes per component:
				for( row=0; row<height; row++ ) {
					// Rows are exactly rowSize bytes long and start at multiples of rowSize, so
					// pos%rowSize == 0 marks a row's filter byte.
					if( pos%rowSize == 0 )
						pos++;  // skip leading filter byte
					for( col=0; col<width; col++, pos+=2 )
						display.drawPixelNative(viewport, nativeId, col, row, grayColor( (ByteAccess.readByte(source, pos) & 0xFF) << 8 | ByteAccess.readByte(source, pos+1) & 0xFF ));
				}
				break;
			}
			int mask = (1<<depth)-1;
			// Example: width 10 at depth 2 is 20 bits, so the last byte holds 4 padding bits and
			// paddingBits is 4.
			int paddingBits = (8 - (width*depth % 8)) % 8;	// unused bits at the end of a row
			int advance;

			pos++;  // skip leading filter byte
			row = 0;
			col = 0;
			// This branch walks bytes up to limit instead of counting rows, and row and col wrap
			// at width.
			for( ; pos<limit; pos+=advance ) {
				int shift = 8 - depth;
				int val = ByteAccess.readByte(source, pos) & 0xFF;

				int end;
				// Stopping at shift paddingBits leaves the padding bits unread, and advance 2 also
				// steps over the next row's filter byte.
				if( pos % rowSize == rowSize-1 ) {
					// last byte of the row: skip its unused bits and the next filter byte
					advance = 2;
					end = paddingBits;
				} else {
					advance = 1;
					end = 0;
				}

				for( ; shift >= end; shift -= depth ) {
					sample = val >>> shift & mask;

					display.drawPixelNative(viewport, nativeId, col, row, isPalette ? paletteColor(sample) : grayColor(sample));

					if( ++col == width ) {
						col = 0;
						row++;
					}
				}
			}
			break;
		}
		case 2:
		case 6: {
			// 1 or 2 bytes per component:
			int sampleSize = (depth>>3) * channelCount();

			for( row=0; row<height; row++ ) {
				if( pos%rowSize == 0 )
					pos++;  // skip leading filter byte
				for( col=0; col<width; col++, pos+=sampleSize )
					display.drawPixelNative(viewport, nativeId, col, row, trueColor(readTrueColorPixel(source, pos)));
			}
			break;
		}
		case 4: {
			// 1 or 2 bytes per component:
			int sampleSize = depth/8 * channelCount();

			for( row=0; row<height; row++ ) {
				if( pos%rowSize == 0 )
					pos++;  // skip leading filter byte
				for( col=0; col<width; col++, pos+=sampleSize )
					display.drawPixelNative(viewport, nativeId, col, row, grayColor(readGrayAlphaPixel(source, pos)) );
			}
			break;
		}
		default:
			break;
		}
	}

	////////////////
	// INTERNALS
	////////////////

	/////////////////////////////////////////////////////////////////
	/// Returns the number of bytes taken by any row, filter byte included
	/////////////////////////////////////////////////////////////////

	private int rowBytes() {
		// Example: width 10 at depth 2 packs 4 pixels per byte, which is 3 bytes. With the filter
		// byte that gives 4 for one channel.
		int len = width;
		if( depth < 8 )
			len = len/(8/depth) + (len % (8/depth) == 0 ? 0 : 1);
		else
			len *= (depth>>3);

		return 1 + len * channelCount();
	}
}
