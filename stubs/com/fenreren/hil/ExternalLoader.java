package com.fenreren.hil;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Memory;

import com.fenreren.image.decoder.RowDecoder;
import com.fenreren.selroTra.ExtendedRecord;
import com.fenreren.selroTra.Record;

/**
 * Stand-in for the simulator host's external loader, which the host registers under the name
 * "IExternalLoaderIndirection". It serves fonts whose header has the external-data flag (byte 4,
 * 0x10): their tables and glyph rows are copied as they are into fresh memory blocks, whose view
 * is handed back as the record's next.
 */
public class ExternalLoader implements RowDecoder {

	private final boolean bigEndian;

	/**
	 * @param bigEndian the byte order of the display, which is that of the fonts' 32-bit fields
	 */
	public ExternalLoader(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	/** The fonts are read in place, so registering keeps nothing. */
	@Override
	public void prepare(ByteSource font) {
	}

	/**
	 * Copies the font's tables (from the char table to the glyph data), or with {@code tables}
	 * false its identifiers and descriptor (from the offset in byte 18 to the char table).
	 */
	@Override
	public int readSamples(Record context, ByteSource font, int handle, boolean tables) {
		int charTable = readInt(font.getAddress() + 20);
		int start = tables ? charTable : Memory.getInstance().readByte(font.getAddress() + 18) & 0xFF;
		int end = tables ? readInt(font.getAddress() + 32) : charTable;
		return copy(context, font, start, end - start);
	}

	/** Copies {@code length} glyph bytes from {@code offset} of the font. */
	@Override
	public int readBytes(Record context, ByteSource font, int offset, int length) {
		return copy(context, font, offset, length);
	}

	/** Frees the block of the last copy into the record. */
	@Override
	public void finish(Record context) {
		Memory.free(context.setNext(null).getAddress());
	}

	/** Not used by the display stack here. */
	@Override
	public int readRowOffset(ExtendedRecord context, ByteSource row) {
		return -1;
	}

	/** Not used by the display stack here. */
	@Override
	public int readRowLength(ExtendedRecord context, ByteSource dest) {
		return -1;
	}

	private int copy(Record context, ByteSource font, int offset, int length) {
		int block = Memory.allocate(length);
		Memory.getInstance().copy(font.getAddress() + offset, block, length);
		context.setNext(new ByteSource(block, block + length, Memory.getInstance()));
		return 0;
	}

	private int readInt(int address) {
		int value = Memory.getInstance().readInt(address);
		return bigEndian ? value : Integer.reverseBytes(value);
	}
}
