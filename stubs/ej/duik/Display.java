package ej.duik;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the simulator host's front-panel library: a display with one ARGB framebuffer
 * per offscreen id (0 is the screen). A flush copies the flushed rows of the screen to the
 * image the panel shows.
 */
public class Display extends VisualObject {

	private final int width;
	private final int height;
	private final List<int[]> buffers = new ArrayList<>();
	private final List<int[]> sizes = new ArrayList<>();
	private final Map<Integer, int[]> filters = new HashMap<>();
	private final int[] shown;
	private int backlight;
	private int contrast;
	/** What the backlight and hardware-layer calls last set, for the panel to show. */
	public boolean backlightOn;
	public boolean layersMode;
	public int layerBackgroundColor;
	public int[] layer;
	public int layersFlushes;

	public Display() {
		this(0, 0);
	}

	public Display(int width, int height) {
		this.width = width;
		this.height = height;
		this.shown = new int[width * height];
		openOffscreen(width, height);
	}

	/** @return the pixels of an offscreen, row after row. */
	public synchronized int[] getPixels(int id) {
		return buffers.get(id);
	}

	/** Writes what the panel shows as a PNG file. */
	public synchronized void saveScreen(File file) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, shown, 0, width);
		ImageIO.write(image, "png", file);
	}

	public int getOffscreenId() {
		return 0;
	}

	public int getWidth(int screen) {
		return width;
	}

	public int getHeight(int screen) {
		return height;
	}

	public synchronized int openOffscreen(int w, int h) {
		buffers.add(new int[w * h]);
		sizes.add(new int[] { w, h });
		return buffers.size() - 1;
	}

	public synchronized void closeOffscreen(int id) {
		if (id > 0) {
			buffers.set(id, new int[0]);
			sizes.set(id, new int[2]);
		}
	}

	private boolean inside(int id, int x, int y) {
		int[] size = sizes.get(id);
		return x >= 0 && y >= 0 && x < size[0] && y < size[1];
	}

	public synchronized void drawPixelNative(int id, int x, int y, int argb) {
		if (inside(id, x, y)) {
			buffers.get(id)[y * sizes.get(id)[0] + x] = argb;
		}
	}

	public synchronized int readPixel(int id, int x, int y) {
		return inside(id, x, y) ? buffers.get(id)[y * sizes.get(id)[0] + x] : 0;
	}

	/** Fills the rectangle between two corners, both included. */
	public synchronized void fillRectNative(int id, int x1, int y1, int x2, int y2, int argb) {
		for (int y = y1; y <= y2; y++) {
			for (int x = x1; x <= x2; x++) {
				drawPixelNative(id, x, y, argb);
			}
		}
	}

	/** Draws the outline of the rectangle between two corners, both on the outline. */
	public synchronized void drawRectNative(int id, int x1, int y1, int x2, int y2, int argb) {
		fillRectNative(id, x1, y1, x2, y1, argb);
		fillRectNative(id, x1, y2, x2, y2, argb);
		fillRectNative(id, x1, y1, x1, y2, argb);
		fillRectNative(id, x2, y1, x2, y2, argb);
	}

	public synchronized void copyAreaNative(int srcId, int sx, int sy, int w, int h, int dstId, int dx, int dy) {
		int[] area = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				area[y * w + x] = readPixel(srcId, sx + x, sy + y);
			}
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				drawPixelNative(dstId, dx + x, dy + y, area[y * w + x]);
			}
		}
	}

	public synchronized void copyPixelNative(int srcId, int sx, int sy, int dstId, int dx, int dy) {
		drawPixelNative(dstId, dx, dy, readPixel(srcId, sx, sy));
	}

	/**
	 * Scaled copy in fixed point: the destination rectangle is walked from its bottom-right
	 * corner, and each pixel takes the source pixel at (u >> shift, v >> shift).
	 */
	public synchronized void drawRegularRectangularDeformedImageAlgorithm(int srcId, int dstId, int startU,
			int startV, int minX, int minY, int maxX, int maxY, int stepU, int stepV, int shift) {
		int v = startV;
		for (int y = maxY; y >= minY; y--) {
			v -= stepV;
			int u = startU;
			for (int x = maxX; x >= minX; x--) {
				u -= stepU;
				drawPixelNative(dstId, x, y, readPixel(srcId, u >> shift, v >> shift));
			}
		}
	}

	/** Shows the rows from first to last of the screen. */
	public synchronized void flushScreen(int firstRow, int lastRow) {
		int from = Math.max(0, firstRow) * width;
		int to = Math.min(height, lastRow + 1) * width;
		if (to > from) {
			System.arraycopy(buffers.get(0), from, shown, from, to - from);
		}
	}

	/**
	 * Loads a raw image: w*h pixels as ints in the given byte order, either the whole data or
	 * after the two leading bytes (format and kind) that come with the longer forms.
	 */
	public synchronized int loadImmutableImage(int w, int h, byte[] data, boolean bigEndian) {
		int id = openOffscreen(w, h);
		int start = data.length == 4 * w * h ? 0 : 2;
		if (data.length - start >= 4 * w * h) {
			ByteBuffer.wrap(data, start, 4 * w * h).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN)
					.asIntBuffer().get(buffers.get(id));
		}
		return id;
	}

	public int getDisplayColor(int argb) {
		return microUIColorToDisplayColor(argb);
	}

	public int microUIColorToDisplayColor(int argb) {
		return argb;
	}

	public boolean isColor() {
		return true;
	}

	public int getNbBitsPerPixel() {
		return 32;
	}

	public int getNumberOfColors() {
		return 1 << 24;
	}

	public boolean isDoubleBuffered() {
		return true;
	}

	public boolean hasBacklight() {
		return true;
	}

	public void backlightOn(boolean on) {
		backlightOn = on;
	}

	public void setBacklight(int value) {
		backlight = value;
	}

	public int getBacklight() {
		return backlight;
	}

	public void setContrast(int value) {
		contrast = value;
	}

	public int getContrast() {
		return contrast;
	}

	/** Sets the colour filter of an offscreen: an operand colour and a mode (0 for none). */
	public synchronized void setFilter(int id, int operand, int mode) {
		filters.put(id, new int[] { operand, mode });
	}

	/** @return the filter's operand colour, or its mode. */
	public synchronized int getFilter(int id, boolean operand) {
		int[] filter = filters.getOrDefault(id, new int[2]);
		return operand ? filter[0] : filter[1];
	}

	public void prepareFlushMode(boolean layers) {
		layersMode = layers;
	}

	public void setLayerBackgroundColor(int argb) {
		layerBackgroundColor = argb;
	}

	public boolean setLayer(int id, int a, int b, int c, int d, int e, int f, int g, int h, int i) {
		layer = new int[] { id, a, b, c, d, e, f, g, h, i };
		return true;
	}

	public void layersFlush() {
		layersFlushes++;
	}

	public void close() {
	}
}
