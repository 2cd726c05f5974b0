package com.fenreren.image.decoder;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Service;

import com.fenreren.selroTra.ExtendedRecord;
import com.fenreren.selroTra.Record;

//////////////////////////////////////////////////////////////////////////////////////
/// The host's external loader, looked up as "IExternalLoaderIndirection": it fetches the
/// data of fonts flagged as external (header byte 4, 0x10) into memory blocks handed back
/// as the record's next. It decodes no image rows.
///////////////////////////////////////////////////////////////////////////////////////

public interface RowDecoder extends Service {

	int readRowOffset(ExtendedRecord context, ByteSource row);

	int readRowLength(ExtendedRecord context, ByteSource dest);

	void prepare(ByteSource font);

	/**
	 * Fetches the font's tables, or with tables false its identifiers and descriptor. This method
	 * takes a plain Record, unlike readRowOffset and readRowLength, which need an ExtendedRecord.
	 */
	int readSamples(Record context, ByteSource font, int fontHandle, boolean tables);

	void finish(Record context);

	int readBytes(Record context, ByteSource font, int offset, int length);
}
