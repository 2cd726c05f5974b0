/*
 * Hands polygon filling, with all arguments unchanged, to the static
 * CachedPolygonFiller.fillPolygon.
 */
package com.pelreRix.selroTra;

import selroTra.selroTra.ByteSource;

public class PainterFacade implements PixelConstants {
	public byte mode;

	public static void fillPolygon(DisplayDriver displayDriver, int layerIndex, ByteSource polygon, int nbPoints, boolean clip) {
		com.pelreRix.selroTra.bosStackG.CachedPolygonFiller.fillPolygon(displayDriver, layerIndex, polygon, nbPoints, clip);
	}
}
