package com.pelreRix.selroTra;

import selroTra.selroTra.ByteSource;

public class PainterFacade implements PixelConstants {
	public byte mode;

	public static void paint(DisplayDriver sourceImage, int numberOfLayer, ByteSource chars, int regionHandle, boolean currentIsTransparent) {
		// Static forwarder, so all arguments reach fillPolygon unchanged.
		com.pelreRix.selroTra.bosStackG.CachedPolygonFiller.fillPolygon(sourceImage, numberOfLayer, chars, regionHandle, currentIsTransparent);
	}
}
