/*
 * Implements the display system's font, decoding and row-reading calls by forwarding them to
 * shared objects, and leaves drawing to subclasses. initialize builds the decoder table of
 * ImageDecoderRegistry, and findDecoder also goes to that registry. open clears the slots of the
 * ImageDecoder singleton, and addFont adds fonts to those same slots. Font measures go to the same
 * singleton, with this drawer as the first argument. Row reads go to a RowDecoder that is looked
 * up by name on each call.
 */
package com.pelreRix.selroTra;

import selroTra.selroTra.ByteSource;
import selroTra.bosStackC.ValueCell;

/**
 * Answers font queries through the ImageDecoder singleton and passes itself along, so the font
 * engine can call back into this drawer.
 */
public abstract class BaseDrawer implements PixelConstants, DisplayFlags, com.fenreren.selroTra.DisplaySystem  {

	public byte mode;

	@Override
	public boolean initialize(int contextId) {
		// The context id is not read. The decoder table is built on the first call only, and the
		// result is always true.
		com.pelreRix.selroTra.bosStackE.ImageDecoderRegistry.initDecoders();
		return true;
	}

	@Override
	public void open() {
		com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().clearSlots();
	}

	/**
	 * @return the external loader indirection instance.
	 */
	public static com.fenreren.image.decoder.RowDecoder getExternalLoaderIndirection() {
		// The lookup runs on every call and is not cached. The result is cast, so an object of
		// another type throws ClassCastException here.
		return (com.fenreren.image.decoder.RowDecoder)selroTra.selroTra.ObjectLookup.lookup("IExternalLoaderIndirection");
	}


	@Override
	public int readRowLength(com.fenreren.selroTra.ExtendedRecord context, ByteSource dest) {
		return getExternalLoaderIndirection().readRowLength(context, dest);
	}

	@Override
	public int readRowOffset(com.fenreren.selroTra.ExtendedRecord context, ByteSource row) {
		return getExternalLoaderIndirection().readRowOffset(context, row);
	}

	@Override
	public int addFont(ByteSource fontData) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().addSlot(fontData);
	}

	@Override
	public int charsWidth(int font, char[] chars) {
		// Wraps the array and passes its full length, so both overloads end in the same
		// ImageDecoder.charsWidth call.
		return charsWidth(font, selroTra.selroTra.selroTra.ByteAccess.wrap(chars), chars.length);
	}

	@Override
	public int charsWidth(int font, ByteSource chars, int length) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().charsWidth(this, font, chars, length);
	}

	@Override
	public int getFontStylesAndFilters(int font) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().getFontStylesAndFilters(this, font);
	}

	@Override
	public int getArraySize(int font, int arrayId) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().getArraySize(this, font, arrayId);
	}

	@Override
	public int getFontDescriptor(ValueCell address, int font) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().getFontDescriptor(this, address, font);
	}

	@Override
	public int getFontIdentifiers(ValueCell address, int font) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().getFontIdentifiers(this, address, font);
	}

	@Override
	public int getFontBaseline(int font) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().getFontBaseline(this, font);
	}

	@Override
	public int getFontHeight(int font) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().getFontHeight(this, font);
	}

	@Override
	public Object findDecoder(ByteSource source, int length, int hint) {
		// This is a static registry call, and this drawer is not passed, unlike in the font
		// queries.
		return com.pelreRix.selroTra.bosStackE.ImageDecoderRegistry.findDecoder(source, length, hint);
	}

}
