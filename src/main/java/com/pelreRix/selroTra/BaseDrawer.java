package com.pelreRix.selroTra;

import selroTra.selroTra.ByteSource;
import selroTra.bosStackC.ValueCell;

/**
 * Answers image queries through the ImageDecoder singleton and passes itself along, so the decoder
 * can call back into this drawer.
 */
public abstract class BaseDrawer implements PixelConstants, DisplayFlags, com.fenreren.selroTra.DisplaySystem  {

	public byte mode;

	@Override
	public boolean isDisplayReady(int index) {
		// The index is not read. A handle is created on every call and the result is always true.
		com.pelreRix.selroTra.bosStackE.ImageDecoderRegistry.initDecoders();
		return true;
	}

	@Override
	public void open() {
		// Clears the decoder's slots each time the display is opened.
		com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().clearSlots();
	}

	/**
	 * @return the external loader indirection instance.
	 */
	public static com.fenreren.image.decoder.RowDecoder getExternalLoaderIndirection() {
		// Looks the object up by name on every call. If the registered object is of another type,
		// the cast throws ClassCastException.
		return (com.fenreren.image.decoder.RowDecoder)selroTra.selroTra.ObjectLookup.lookup("IExternalLoaderIndirection");
	}


	@Override
	public int readRecord(com.fenreren.selroTra.ExtendedRecord m, ByteSource remote_img) {
		// Forwards to readRowLength, and writeRecord below forwards to readRowOffset, even though
		// the names differ.
		return getExternalLoaderIndirection().readRowLength(m, remote_img);
	}

	@Override
	public int writeRecord(com.fenreren.selroTra.ExtendedRecord m, ByteSource array) {
		return getExternalLoaderIndirection().readRowOffset(m, array);
	}

	@Override
	public int getImageSize(ByteSource imageArray) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().addSlot(imageArray);
	}

	@Override
	public int measureText(int imageId, char[] imageArray) {
		// Always measures the whole array. A null array throws NullPointerException when its
		// length is read.
		return measureBytes(imageId, selroTra.selroTra.selroTra.ByteAccess.wrap(imageArray), imageArray.length);
	}

	@Override
	public int measureBytes(int imageId, ByteSource file_data, int file_size) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().charsWidth(this, imageId, file_data, file_size);
	}

	@Override
	public int getTransparency(int imageId) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().getFontStylesAndFilters(this, imageId);
	}

	@Override
	public int getPixel(int imageId, int pixelIdx) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().getArraySize(this, imageId, pixelIdx);
	}

	@Override
	public int getFontInfo(ValueCell imageInfo, int imageId) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().getFontDescriptor(this, imageInfo, imageId);
	}

	@Override
	public int getFontSize(ValueCell imageInfo, int imageId) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().getFontIdentifiers(this, imageInfo, imageId);
	}

	@Override
	public int getColorDepth(int imageId) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().getFontBaseline(this, imageId);
	}

	@Override
	public int getPaletteIndex(int imageId) {
		return com.pelreRix.selroTra.bosStackD.ImageDecoder.getInstance().getFontHeight(this, imageId);
	}

	@Override
	public Object readObject(ByteSource bytes, int format, int mode) {
		return com.pelreRix.selroTra.bosStackE.ImageDecoderRegistry.findDecoder(bytes, format, mode);
	}

}
