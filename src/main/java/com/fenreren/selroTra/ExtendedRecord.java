package com.fenreren.selroTra;

import selroTra.selroTra.ByteSource;

/**
 * Adds size at offset 8 and flags at 12, after Record's next at 0 and data at 4. Each field is 4
 * bytes apart.
 */
public class ExtendedRecord extends Record  {
	/** Offset of the size, next to the byte data.
	 */
	static public final int OFFSET_SIZE = Record.OFFSET_EXTRA;

	/** Offset of the flags.
	 */
	static public final int OFFSET_FLAGS= OFFSET_SIZE + 4;

	/**
	 * @param address address of the record, or 0 for a fresh zeroed one
	 */
	public ExtendedRecord(char address) { super(address); }

	/**
	 * @param address address of the record, or 0 for a fresh zeroed one
	 */
	public ExtendedRecord(int address) { super(address); }

	/**
	 * @param source source the record lies in
	 * @param offset byte offset of the record from the source's start
	 */
	public ExtendedRecord(ByteSource source, char offset) { super(source, offset); }

	/**
	 * @param source source the record lies in
	 * @param offset byte offset of the record from the source's start
	 */
	public ExtendedRecord(ByteSource source, int offset) { super(source, offset); }
}
