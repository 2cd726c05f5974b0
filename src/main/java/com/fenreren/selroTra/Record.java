package com.fenreren.selroTra;

import selroTra.selroTra.DataView;
import selroTra.selroTra.ByteSource;

/** A record with a link to a next record and a byte array content.
 */
public class Record extends DataView {
	/** Offset of the link to the next record.
	 */
	static public final int OFFSET_NEXT= 0;

	/** Offset of the record data.
	 */
	static public final int OFFSET_DATA= 4;

	/** Offset where additional data can be stored.
	 */
	static public final int OFFSET_EXTRA= 8;

	/**
	 * @param address address of the record, or 0 for a fresh zeroed one
	 */
	public Record(char address) { super(address); }

	/**
	 * @param address address of the record, or 0 for a fresh zeroed one
	 */
	public Record(int address) { super(address); }

	/**
	 * @param source source the record lies in
	 * @param offset byte offset of the record from the source's start
	 */
	public Record(ByteSource source, char offset) { super(source, offset); }

	/**
	 * @param source source the record lies in
	 * @param offset byte offset of the record from the source's start
	 */
	public Record(ByteSource source, int offset) { super(source, offset); }

	/**
	 * @return the data buffer of this record, that can be null.
	 */
	public byte[] getData() { return (byte[]) this.getObject(OFFSET_DATA); }

	/**
	 * Sets the data associated to this record.
	 *
	 * @param data Data array associated to the receiver record.
	 * @return the replaced buffer
	 */
	public byte[] setData(byte[] data) { return (byte[]) this.setObject(OFFSET_DATA, data); }

	/**
	 * @return the next record, or perhaps null
	 */
	public ByteSource getNext() { return (ByteSource)this.getObject(OFFSET_NEXT); }

	/**
	 * Sets the next record
	 */
	public ByteSource setNext(ByteSource next) { return (ByteSource)this.setObject(OFFSET_NEXT, next); }

}
