package com.fenreren.image.decoder;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Service;

import com.fenreren.selroTra.ExtendedRecord;
import com.fenreren.selroTra.Record;

//////////////////////////////////////////////////////////////////////////////////////
/// Decodes the rows of an image from a byte source.
///////////////////////////////////////////////////////////////////////////////////////

public interface RowDecoder extends Service {

	int readRowOffset(ExtendedRecord context, ByteSource row);

	int readRowLength(ExtendedRecord context, ByteSource dest);

	void prepare(ByteSource font);

	/**
	 * This method takes a plain Record, unlike readRowOffset and readRowLength, which need an
	 * ExtendedRecord.
	 */
	int readSamples(Record context, ByteSource font, int fontHandle, boolean tables);

	void finish(Record context);

	int readBytes(Record context, ByteSource font, int offset, int length);
}
