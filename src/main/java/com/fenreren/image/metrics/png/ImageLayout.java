/*
 * Reads a PNG in two stages that must run in order on the same instance. accepts parses the
 * signature and IHDR into the protected fields and collects PLTE and tRNS from the chunks before
 * the first IDAT. unpackPixels then relies on those fields. It inflates every IDAT chunk into one
 * buffer of exactly byteCount bytes and hands it to the subclass's unfilter, which uses the filter
 * helpers here. After that, writeRows turns samples into colours with the colour helpers. The
 * Adam7 tables serve the interlaced subclass.
 */
package com.fenreren.image.metrics.png;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Memory;
import selroTra.selroTra.selroTra.ByteAccess;

import com.fenreren.selroTra.ResultCodes;
import com.fenreren.selroTra.metrics.BaseTextRenderer;

////////////////////////////////////////////////////////////////////////////////////////
/// The PNG container shared by the sequential and the interlaced layouts: signature,
/// IHDR, PLTE and tRNS, the IDAT data inflated with java.util.zip.Inflater, the row
/// filters and the conversion of samples to 0xAARRGGBB colours.
////////////////////////////////////////////////////////////////////////////////////////

public abstract class ImageLayout extends BaseTextRenderer {

	/**
	 * Chunk type codes as read by chunkType from the four type bytes.
	 */
	private static final int IHDR = 0x49484452;
	private static final int PLTE = 0x504C5445;
	private static final int TRNS = 0x74524E53;
	private static final int IDAT = 0x49444154;
	private static final int IEND = 0x49454E44;

	/** Size in pixels, bits per sample (1, 2, 4, 8 or 16) and PNG colour type (0, 2, 3, 4 or 6). */
	protected int width, height, depth, colorType;

	/** PLTE entries (r, g, b), or null. */
	private byte[] palette;
	/** tRNS data (alpha per palette entry, or the 16-bit grey / rgb key), or null. */
	private byte[] transparency;

	/**
	 * Returns the number of bytes of the inflated image data, filter bytes included.
	 */
	public abstract int byteCount();

	/**
	 * Checks the filter byte of every row and undoes the filters in place.
	 */
	public abstract boolean unfilter(ByteSource source, int size);

	/**
	 * Writes the unfiltered rows to the image.
	 */
	protected abstract void writeRows(ByteSource source, int limit, int imageLayer);

	@Override
	public boolean isReady() {
		return true;
	}

	/**
	 * Checks the signature and IHDR and reads PLTE and tRNS. The hint is not used.
	 */
	@Override
	public boolean accepts(ByteSource source, int length, int hint) {
		// 33 bytes hold the 8-byte signature and the whole IHDR chunk: 4 length, 4 type, 13 data
		// and 4 CRC bytes.
		if( length < 33 || source.readInt(source.getAddress()) != 0x89504E47 || source.readInt(source.getAddress()+4) != 0x0D0A1A0A
				|| chunkLength(source, 8) != 13 || chunkType(source, 8) != IHDR )
			return false;
		// IHDR data starts at 16, after the signature and the chunk's length and type; width,
		// height, depth, colour type, compression, filter and interlace follow at 16, 20, 24, 25,
		// 26, 27 and 28.
		width = source.readInt(source.getAddress()+16);
		height = source.readInt(source.getAddress()+20);
		depth = ByteAccess.readByte(source, 24);
		colorType = ByteAccess.readByte(source, 25);
		// Non-zero compression or filter methods are rejected, and a value with its top bit set
		// reads as negative and fails the size check.
		if( width <= 0 || height <= 0 || ByteAccess.readByte(source, 26) != 0 || ByteAccess.readByte(source, 27) != 0
				|| !isValidDepth() )
			return false;

		// Reset so that chunks found for an earlier image on this instance are not reused.
		palette = null;
		transparency = null;
		// Each step skips 12 bytes of length, type and CRC plus the data length; the CRC is not
		// read.
		for( int pos = 33; isChunk(source, pos, length); pos += 12 + chunkLength(source, pos) ) {
			int type = chunkType(source, pos);
			// Only chunks before the image data are scanned, so a PLTE or tRNS after the first
			// IDAT is not seen.
			if( type == IEND || type == IDAT )
				break;
			// A later PLTE or tRNS replaces an earlier one.
			if( type == PLTE )
				palette = copy(source, pos+8, chunkLength(source, pos));
			else if( type == TRNS )
				transparency = copy(source, pos+8, chunkLength(source, pos));
		}
		// Indexed colour cannot be drawn without a palette; other colour types accept without one.
		return colorType != 3 || palette != null;
	}

	@Override
	public int pixelWidth(ByteSource source, int length) {
		return width;
	}

	@Override
	public int pixelHeight(ByteSource source, int length) {
		return height;
	}

	/**
	 * Tells whether the image has transparency: an alpha channel or a tRNS chunk.
	 */
	@Override
	public boolean hasAlpha(ByteSource source, int length) {
		// A tRNS chunk counts even for colour types whose pixels are all opaque.
		return colorType == 4 || colorType == 6 || transparency != null;
	}

	/**
	 * Inflates the IDAT data, undoes the filters and writes the pixels. Returns 0, or
	 * ResultCodes.INVALID for missing, damaged or badly filtered data.
	 */
	@Override
	public int unpackPixels(ByteSource source, int length, int imageLayer) {
		Inflater inflater = new Inflater();
		// byteCount depends on the fields set by accepts, so accepts must have succeeded first.
		int size = byteCount();
		// One spare byte, so that the end of the stream is reached and too much data is seen.
		byte[] data = new byte[size+1];
		int count = 0;
		try {
			for( int pos = 33; isChunk(source, pos, length) && chunkType(source, pos) != IEND; pos += 12 + chunkLength(source, pos) ) {
				if( chunkType(source, pos) != IDAT )
					continue;
				inflater.setInput(copy(source, pos+8, chunkLength(source, pos)));
				// The loop stops once the spare byte is filled, or when the inflater wants more
				// input or a dictionary, or has finished: with size 100, a stream giving 101 bytes
				// leaves count at 101.
				while( count <= size && !inflater.needsInput() && !inflater.needsDictionary() && !inflater.finished() )
					count += inflater.inflate(data, count, size+1-count);
			}
			// Too little data, too much data or an unterminated stream all give INVALID.
			if( count != size || !inflater.finished() )
				return ResultCodes.INVALID;
		} catch( DataFormatException e ) {
			return ResultCodes.INVALID;
		} finally {
			// end frees the inflater's native resources on every path, returns included.
			inflater.end();
		}

		ByteSource buffer = ByteAccess.wrap(data);
		try {
			// unmap runs on both paths, whether unfilter fails or the rows are written.
			if( !unfilter(buffer, size) )
				return ResultCodes.INVALID;
			writeRows(buffer, size, imageLayer);
			return ResultCodes.OK;
		} finally {
			Memory.unmap(data);
		}
	}

	/**
	 * Returns the IHDR interlace method: 0 none, 1 Adam7.
	 */
	protected int readInterlaceMethod(ByteSource source) {
		// Offset 28 is the last IHDR data byte.
		return ByteAccess.readByte(source, 28);
	}

	/**
	 * Returns the number of samples per pixel.
	 */
	protected int channelCount() {
		// Grey (0) and indexed (3) pixels have one sample.
		switch( colorType ) {
		case 2: return 3;
		case 4: return 2;
		case 6: return 4;
		default: return 1;
		}
	}

	////////////////
	// FILTERS (in place; bpp is the byte distance to the left neighbour, pos the first data byte of the row)
	////////////////

	/** Sub: x += a. */
	protected void unfilterSub(int bpp, ByteSource data, int pos, int len) {
		// The first bpp bytes have no left neighbour, which counts as 0, so they are left
		// unchanged.
		for( int i = bpp; i < len; i++ )
			add(data, pos+i, sample(data, pos+i-bpp));
	}

	/** Average on the first row of a pass: x += a/2. */
	protected void unfilterAverageFirstRow(int bpp, ByteSource data, int pos, int len) {
		// On the first row the byte above counts as 0, leaving only a/2.
		for( int i = bpp; i < len; i++ )
			add(data, pos+i, sample(data, pos+i-bpp) >> 1);
	}

	/** Paeth on the first row of a pass, which is Sub. */
	protected void unfilterPaethFirstRow(int bpp, ByteSource data, int pos, int len) {
		// With b and c both 0, pa is 0 and the Paeth choice is always a, which is exactly Sub.
		unfilterSub(bpp, data, pos, len);
	}

	/** Up: x += b. */
	protected void unfilterUp(int rowSize, ByteSource data, int pos, int len) {
		// rowSize is the byte distance back to the same byte of the row above.
		for( int i = 0; i < len; i++ )
			add(data, pos+i, sample(data, pos+i-rowSize));
	}

	/** Average: x += (a+b)/2. */
	protected void unfilterAverage(int bpp, int rowSize, ByteSource data, int pos, int len) {
		// The sum is formed in an int before halving: a=200 and b=100 add 150, not a wrapped
		// value.
		for( int i = 0; i < len; i++ )
			add(data, pos+i, ((i < bpp ? 0 : sample(data, pos+i-bpp)) + sample(data, pos+i-rowSize)) >> 1);
	}

	/** Paeth: x += the one of a, b, c nearest to a+b-c. */
	protected void unfilterPaeth(int bpp, int rowSize, ByteSource data, int pos, int len) {
		for( int i = 0; i < len; i++ ) {
			int a = i < bpp ? 0 : sample(data, pos+i-bpp);
			int b = sample(data, pos+i-rowSize);
			int c = i < bpp ? 0 : sample(data, pos+i-rowSize-bpp);
			// These are the distances of a, b and c from p = a+b-c; ties go to a, then b: a=10,
			// b=20, c=15 gives p=15, pa=5, pb=5, pc=0, so c is added.
			int pa = Math.abs(b-c), pb = Math.abs(a-c), pc = Math.abs(a+b-2*c);
			add(data, pos+i, pa <= pb && pa <= pc ? a : pb <= pc ? b : c);
		}
	}

	////////////////
	// COLOURS
	////////////////

	/**
	 * Grey colour: v is a grey sample of depth bits (colour type 0), or grey << 8 | alpha from
	 * readGrayAlphaPixel (colour type 4). The tRNS grey key makes a sample transparent.
	 */
	protected int grayColor(int v) {
		int grey, alpha = 0xFF;
		if( colorType == 4 ) {
			grey = v >> 8 & 0xFF;
			alpha = v & 0xFF;
		} else {
			// Low depths are stretched to 0..255, so depth 2 with v=2 gives 2*255/3 = 170; 16-bit
			// samples keep their high byte.
			grey = depth == 16 ? v >> 8 : v * 255 / ((1 << depth) - 1);
			// The key is compared with the unscaled sample, and needs at least two tRNS bytes.
			if( transparency != null && transparency.length >= 2 && v == ((transparency[0] & 0xFF) << 8 | transparency[1] & 0xFF) )
				alpha = 0;
		}
		return alpha << 24 | grey << 16 | grey << 8 | grey;
	}

	/**
	 * Palette colour of index i (colour type 3), with its tRNS alpha (0xFF when none).
	 */
	protected int paletteColor(int i) {
		// An index past the palette gives opaque black: with 4 entries (12 bytes), i=4 reaches
		// byte 14.
		if( i*3+2 >= palette.length )
			return 0xFF000000;
		// Entries past the end of tRNS stay opaque.
		int alpha = transparency != null && i < transparency.length ? transparency[i] & 0xFF : 0xFF;
		return alpha << 24 | (palette[i*3] & 0xFF) << 16 | (palette[i*3+1] & 0xFF) << 8 | palette[i*3+2] & 0xFF;
	}

	/**
	 * Truecolour from readTrueColorPixel (colour types 2 and 6); the tRNS rgb key makes a type 2
	 * pixel transparent (compared on the high byte of 16-bit samples).
	 */
	protected int trueColor(int argb) {
		if( colorType == 2 && transparency != null && transparency.length >= 6 ) {
			// shift is 0 for 8-bit and 8 for 16-bit samples, so the key keeps the same byte that
			// readTrueColorPixel keeps.
			int shift = depth - 8;
			int key = ((transparency[0] & 0xFF) << 8 | transparency[1] & 0xFF) >> shift << 16
					| ((transparency[2] & 0xFF) << 8 | transparency[3] & 0xFF) >> shift << 8
					| ((transparency[4] & 0xFF) << 8 | transparency[5] & 0xFF) >> shift;
			// A match keeps the rgb and clears alpha to 0.
			if( (argb & 0xFFFFFF) == key )
				return argb & 0xFFFFFF;
		}
		return argb;
	}

	/**
	 * Reads an rgb (type 2) or rgba (type 6) pixel at pos as 0xAARRGGBB, keeping the high byte of
	 * 16-bit samples.
	 */
	protected int readTrueColorPixel(ByteSource data, int pos) {
		// size is the bytes per sample: at depth 16, red, green, blue and alpha are read at pos,
		// pos+2, pos+4 and pos+6, each as its first byte.
		int size = depth >> 3;
		int argb = sample(data, pos) << 16 | sample(data, pos+size) << 8 | sample(data, pos+2*size);
		return (colorType == 6 ? sample(data, pos+3*size) : 0xFF) << 24 | argb;
	}

	/**
	 * Reads a grey+alpha pixel (type 4) at pos as grey << 8 | alpha, keeping the high byte of
	 * 16-bit samples.
	 */
	protected int readGrayAlphaPixel(ByteSource data, int pos) {
		// The alpha sample sits at pos+1 for depth 8 and at pos+2 for depth 16.
		return sample(data, pos) << 8 | sample(data, pos + (depth >> 3));
	}

	////////////////
	// ADAM7 (index = pass-1)
	////////////////

	protected int[] passStartRow() {
		// A new array on each call, so callers may change it freely; pass 1 starts at row 0 and
		// column 0 with steps of 8, pass 7 at row 1 and column 0 with steps 2 and 1.
		return new int[] { 0, 0, 4, 0, 2, 0, 1 };
	}

	protected int[] passRowStep() {
		return new int[] { 8, 8, 8, 4, 4, 2, 2 };
	}

	protected int[] passStartCol() {
		return new int[] { 0, 4, 0, 2, 0, 1, 0 };
	}

	protected int[] passColStep() {
		return new int[] { 8, 8, 4, 4, 2, 2, 1 };
	}

	////////////////
	// INTERNALS
	////////////////

	private boolean isValidDepth() {
		// Colour types 1, 5 and above 6 are rejected.
		switch( colorType ) {
		case 0: return depth == 1 || depth == 2 || depth == 4 || depth == 8 || depth == 16;
		case 3: return depth == 1 || depth == 2 || depth == 4 || depth == 8;
		case 2:
		case 4:
		case 6: return depth == 8 || depth == 16;
		default: return false;
		}
	}

	/** Tells whether a whole chunk (length, type, data and CRC) starts at pos. */
	private static boolean isChunk(ByteSource source, int pos, int length) {
		// The length is compared with what remains (length-pos-12) rather than added to pos, so a
		// large value cannot overflow; a negative length ends every chunk scan.
		return pos+12 <= length && chunkLength(source, pos) >= 0 && chunkLength(source, pos) <= length-pos-12;
	}

	private static int chunkLength(ByteSource source, int pos) {
		return source.readInt(source.getAddress()+pos);
	}

	private static int chunkType(ByteSource source, int pos) {
		return source.readInt(source.getAddress()+pos+4);
	}

	private static byte[] copy(ByteSource source, int pos, int length) {
		byte[] bytes = new byte[length];
		for( int i = 0; i < length; i++ )
			bytes[i] = ByteAccess.readByte(source, pos+i);
		return bytes;
	}

	private static int sample(ByteSource data, int pos) {
		// The mask gives the unsigned value 0..255.
		return ByteAccess.readByte(data, pos) & 0xFF;
	}

	private static void add(ByteSource data, int pos, int value) {
		int address = data.getAddress()+pos;
		// The byte cast wraps modulo 256, as the filters need: 200 plus 100 stores 44.
		data.writeByte(address, (byte) (data.readByte(address) + value));
	}
}
