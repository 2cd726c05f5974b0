/*
 * Builds PNG, BMP and raw-image fixtures in memory, passes them to NSystemDisplay's loaders on a
 * freshly started host, and compares each decoded pixel with an ARGB value computed independently
 * from the source samples. samples makes seeded random samples, png encodes them and reads them
 * back through ImageIO to prove the fixture, container and chunk frame the chunks, and expected
 * turns samples into ARGB for assertPixels. The error cases check the negative codes: -1 when no
 * decoder accepts, -3 for bad data, -4 for a missing resource.
 */
package com.fenreren.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fenreren.microbsp.microui.natives.NSystemDisplay;
import com.fenreren.selroTra.LcdSystem;
import com.pelreRix.selroTra.DisplayDriver;

import testhost.TestHost;

/**
 * loadImage and loadImageStream, run from the natives on the stand-in host. The PNG fixtures are
 * made by {@link #png}, which cycles the five row filters; ImageIO checks what it writes.
 */
class ImageLoadingTest {

	/** Adam7 passes: first column, first row, column step, row step. */
	private static final int[][] ADAM7 = { { 0, 0, 8, 8 }, { 4, 0, 8, 8 }, { 0, 4, 4, 8 }, { 2, 0, 4, 4 },
			{ 0, 2, 2, 4 }, { 1, 0, 2, 2 }, { 0, 1, 1, 2 } };
	/**
	 * Sixteen RGB triples; samples caps palette indices at 16, so every index used in a fixture
	 * exists.
	 */
	private static final byte[] PALETTE = { 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255,
			(byte) 255, (byte) 255, (byte) 255, 18, 52, 86, (byte) 200, 100, 50, 1, 2, 3, 9, 8, 7, 66, 66, 66,
			5, 55, (byte) 155, 7, 77, (byte) 177, 11, 22, 33, 44, 55, 66, 77, 88, 99, 0, 1, 0 };

	@BeforeEach
	void start() {
		// Each test starts the host anew and requires status 0, so images from one test never
		// reach the next.
		assertEquals(0, TestHost.start("opaque"));
	}

	@Test
	void loadImageDecodesEachColourTypeAndDrawRegionShowsIt() throws IOException {
		// Each case is colour type, depth and an interlace flag; the seed type + 7 * flag keeps
		// the two 8-bit RGBA cases apart (seeds 6 and 13).
		int[][] cases = { { 0, 8, 0 }, { 2, 8, 0 }, { 3, 8, 0 }, { 4, 8, 0 }, { 6, 8, 0 }, { 6, 8, 1 } };
		for (int[] c : cases) {
			int[][] samples = samples(c[0], c[1], 13, 11, c[0] + 7 * c[2]);
			byte[] png = png(c[0], c[1], c[2] == 1, samples, PALETTE, null);
			// A positive result is an image handle; the negative results are the error codes
			// checked further down.
			int image = NSystemDisplay.loadImage(0, png, 0, png.length, 0);
			assertTrue(image > 0, "type " + c[0] + ": " + image);
			assertPixels(image, c[0], c[1], samples, PALETTE, null);
			if (c[0] == 2) {
				// Only the truecolour case is drawn: the 13x11 image goes to the display at (20,
				// 30), and every display pixel is compared with the opaque colour of its sample.
				NSystemDisplay.drawRegion(image, 0, 0, 13, 11, 0, 0, 20, 30, false, false);
				for (int y = 0; y < 11; y++) {
					for (int x = 0; x < 13; x++) {
						assertEquals(expected(2, 8, samples, x, y, null, null), TestHost.pixel(0, 20 + x, 30 + y));
					}
				}
			}
			// Each image is closed before the next case loads another.
			NSystemDisplay.closeOffScreen(image);
		}
	}

	@Test
	void pngDepthsTransparencyAndInterlaceFollowTheSamples() throws IOException {
		// Colour type and depth pairs that the 8-bit cases above leave out; each runs plain and
		// then interlaced, with the image growing from 9x7 to 10x10.
		int[][] cases = { { 0, 1 }, { 0, 2 }, { 0, 4 }, { 0, 16 }, { 2, 16 }, { 3, 1 }, { 3, 2 }, { 3, 4 }, { 4, 16 },
				{ 6, 16 } };
		// Alpha for palette indices 0 to 3; expected keeps higher indices opaque.
		byte[] paletteAlpha = { 0, (byte) 128, (byte) 255, 7 };
		for (int adam7 = 0; adam7 < 2; adam7++) {
			for (int[] c : cases) {
				int[][] samples = samples(c[0], c[1], 9 + adam7, 7 + 3 * adam7, c[1]);
				// Grey images use the first sample as a 16-bit key, so pixel (0, 0) and every
				// pixel equal to it must come out transparent; the other types get no tRNS here.
				byte[] trns = c[0] == 3 ? paletteAlpha
						: c[0] == 0 ? new byte[] { (byte) (samples[0][0] >> 8), (byte) samples[0][0] } : null;
				byte[] png = png(c[0], c[1], adam7 == 1, samples, PALETTE, trns);
				int image = NSystemDisplay.loadImage(0, png, 0, png.length, 0);
				assertTrue(image > 0, c[0] + "/" + c[1] + ": " + image);
				assertPixels(image, c[0], c[1], samples, PALETTE, trns);
				NSystemDisplay.closeOffScreen(image);
			}
		}
		// Interlaced images narrower than 5: passes without columns hold no bytes.
		for (int[] size : new int[][] { { 3, 9 }, { 4, 8 }, { 2, 4 }, { 1, 2 } }) {
			// Example: at width 3 the passes starting at column 4 are empty, (3 - 4 + 7) / 8 = 0,
			// so png writes nothing for them and the loader must skip them too.
			int[][] narrow = samples(2, 8, size[0], size[1], size[0]);
			byte[] png = png(2, 8, true, narrow, null, null);
			assertPixels(NSystemDisplay.loadImage(0, png, 0, png.length, 0), 2, 8, narrow, null, null);
		}
		// A truecolour key makes its colour transparent.
		int[][] samples = samples(2, 8, 4, 2, 3);
		// Copies pixel (0, 0) into pixel (1, 1), so the key matches at least that pixel.
		samples[1][3] = samples[0][0];
		samples[1][4] = samples[0][1];
		samples[1][5] = samples[0][2];
		// Each key channel is 16-bit with high byte 0 and the 8-bit sample as its low byte, the
		// bytes expected compares.
		byte[] key = { 0, (byte) samples[0][0], 0, (byte) samples[0][1], 0, (byte) samples[0][2] };
		byte[] png = png(2, 8, false, samples, null, key);
		int image = NSystemDisplay.loadImage(0, png, 0, png.length, 0);
		assertPixels(image, 2, 8, samples, null, key);
		// Alpha 0 at (1, 1) shows the key was applied, beyond expected merely agreeing with the
		// loader.
		assertEquals(0, pixel(image, 1, 1) >>> 24);
	}

	@Test
	void loadImageDecodesAOneBitBmp() throws IOException {
		// Two colours with distinct RGB; a width of 11 is not a multiple of 8 or 32, so each BMP
		// row ends in padding bits and bytes.
		IndexColorModel colours = new IndexColorModel(1, 2, new byte[] { 10, (byte) 250 }, new byte[] { 20, 5 },
				new byte[] { 30, (byte) 128 });
		BufferedImage bmp = new BufferedImage(11, 5, BufferedImage.TYPE_BYTE_BINARY, colours);
		Random random = new Random(5);
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 11; x++) {
				bmp.getRaster().setSample(x, y, 0, random.nextInt(2));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(bmp, "bmp", out);
		byte[] data = out.toByteArray();
		// Offset 28 is the bits-per-pixel field of the BMP info header, so this proves ImageIO
		// really wrote a 1-bit file.
		assertEquals(1, data[28]);

		int image = NSystemDisplay.loadImage(0, data, 0, data.length, 0);
		assertTrue(image > 0, "" + image);
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 11; x++) {
				// getRGB gives alpha 255 for this colour model, which has no alpha, so the loader
				// must report opaque pixels.
				assertEquals(bmp.getRGB(x, y), pixel(image, x, y));
			}
		}
	}

	@Test
	void damagedOrUnknownDataIsRefused() throws IOException {
		byte[] png = png(2, 8, false, samples(2, 8, 6, 6, 1), null, null);
		// A changed byte in the compressed data fails the zlib check: the decoder's INVALID (-3).
		png[png.length - 20] ^= 0x5A;
		assertEquals(-3, NSystemDisplay.loadImage(0, png, 0, png.length, 0));
		// A short file has too little data.
		png = png(0, 8, false, samples(0, 8, 6, 6, 1), null, null);
		// Cutting 30 bytes drops IEND, the IDAT CRC and the end of the compressed data.
		assertEquals(-3, NSystemDisplay.loadImage(0, png, 0, png.length - 30, 0));
		// A row filter other than 0-4 is refused by the decoder as well.
		byte[] raw = { 0, 1, 2, 5, 3, 4 };
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
			z.write(raw);
		}
		// container is called directly because png would read the fixture back through ImageIO;
		// this IHDR gives width 2, height 2, depth 8, type 0, no interlace.
		png = container(new byte[] { 0, 0, 0, 2, 0, 0, 0, 2, 8, 0, 0, 0, 0 }, null, null, idat.toByteArray());
		assertEquals(-3, NSystemDisplay.loadImage(0, png, 0, png.length, 0));
		// Neither decoder accepts: -1.
		byte[] text = "not an image at all, not at all".getBytes(StandardCharsets.US_ASCII);
		// These bytes carry no image signature.
		assertEquals(-1, NSystemDisplay.loadImage(0, text, 0, text.length, 0));
	}

	@Test
	void loadImageStreamLoadsNamedResourcesAndListedRawImages() throws IOException {
		int[][] samples = samples(6, 8, 5, 4, 9);
		// The resource is written without the leading slash and loaded with it, so the name passed
		// in is resolved from the resource root.
		HostResources.put("pic.png", png(6, 8, false, samples, null, null));
		byte[] name = "/pic.png".getBytes(StandardCharsets.US_ASCII);
		int image = NSystemDisplay.loadImageStream(0, name, 0, name.length, 0, false);
		assertTrue(image > 0, "" + image);
		assertPixels(image, 6, 8, samples, null, null);

		// Raw image, header in the display's byte order (little-endian): 3x2, format -1.
		ByteBuffer raw = ByteBuffer.allocate(8 + 24).order(ByteOrder.LITTLE_ENDIAN);
		raw.putShort((short) 3).putShort((short) 2).put((byte) -1).put((byte) 0).putShort((short) 0);
		for (int i = 0; i < 6; i++) {
			// Pixel i is 0xFF102030 + i * 0x010101, e.g. 0xFF153035 for i = 5, stored row by row
			// as column i % 3 of row i / 3.
			raw.putInt(0xFF102030 + i * 0x010101);
		}
		HostResources.put("raw.bin", raw.array());
		// With IMAGE_INTERNAL, only names in this comma-separated list load as raw images; the
		// property stays set for the rest of the JVM.
		System.setProperty("frontpanel.images.static.list", "a.bin,raw.bin");
		name = "/raw.bin".getBytes(StandardCharsets.US_ASCII);
		image = NSystemDisplay.loadImageStream(0, name, 0, name.length, NSystemDisplay.IMAGE_INTERNAL, false);
		assertTrue(image > 0, "" + image);
		assertEquals(3, NSystemDisplay.getWidth(image));
		assertEquals(2, NSystemDisplay.getHeight(image));
		for (int i = 0; i < 6; i++) {
			assertEquals(0xFF102030 + i * 0x010101, pixel(image, i % 3, i / 3));
		}

		// Unlisted, listed but missing, and a missing named resource: -4.
		HostResources.put("other.bin", raw.array());
		for (String missing : new String[] { "/other.bin", "/a.bin" }) {
			name = missing.getBytes(StandardCharsets.US_ASCII);
			assertEquals(-4, NSystemDisplay.loadImageStream(0, name, 0, name.length, NSystemDisplay.IMAGE_INTERNAL, false));
		}
		name = "/none.png".getBytes(StandardCharsets.US_ASCII);
		assertEquals(-4, NSystemDisplay.loadImageStream(0, name, 0, name.length, 0, false));
	}

	////////////////
	// fixtures
	////////////////

	private static int channels(int type) {
		// Samples per pixel: 3 for RGB (2), 2 for grey with alpha (4), 4 for RGBA (6), and 1 for
		// grey (0) and palette (3).
		return type == 2 ? 3 : type == 4 ? 2 : type == 6 ? 4 : 1;
	}

	/** Random samples [row][column * channels + channel] that fit the depth (and the palette). */
	private static int[][] samples(int type, int depth, int width, int height, long seed) {
		Random random = new Random(seed);
		// Palette indices stay below both 2^depth and the 16 palette entries; other types take any
		// depth-bit value, up to 65535 at depth 16.
		int max = type == 3 ? Math.min(1 << depth, PALETTE.length / 3) : 1 << depth;
		int[][] samples = new int[height][width * channels(type)];
		for (int[] row : samples) {
			for (int i = 0; i < row.length; i++) {
				row[i] = random.nextInt(max);
			}
		}
		return samples;
	}

	/** A PNG whose rows (or pass rows) take the filters None, Sub, Up, Average, Paeth in turn. */
	private static byte[] png(int type, int depth, boolean adam7, int[][] samples, byte[] palette, byte[] trns)
			throws IOException {
		// bpp is the filter distance in whole bytes, at least 1 for sub-byte depths; for 16-bit
		// RGB it is 6.
		int ch = channels(type), height = samples.length, width = samples[0].length / ch;
		int bpp = Math.max(1, depth * ch / 8), filter = 0;
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DeflaterOutputStream raw = new DeflaterOutputStream(idat)) {
			// A non-interlaced image is one pass starting at (0, 0) with step 1.
			for (int[] p : adam7 ? ADAM7 : new int[][] { { 0, 0, 1, 1 } }) {
				// Columns in the pass, ceil((width - first) / step): width 9 and the pass at
				// column 4 with step 8 give (9 - 4 + 7) / 8 = 1.
				int passWidth = (width - p[0] + p[2] - 1) / p[2];
				// Empty passes are skipped whole: they add no filter bytes and no rows.
				if (passWidth <= 0 || p[1] >= height) {
					continue;
				}
				// Starts as zeros because each pass's first row is filtered against a row of
				// zeros; its length is the packed row size rounded up to whole bytes.
				byte[] previous = new byte[(passWidth * ch * depth + 7) / 8];
				for (int y = p[1]; y < height; y += p[3]) {
					byte[] row = new byte[previous.length];
					int bit = 0;
					for (int x = p[0]; x < width; x += p[2]) {
						for (int c = 0; c < ch; c++, bit += depth) {
							int v = samples[y][x * ch + c];
							if (depth == 16) {
								// 16-bit samples are stored high byte first.
								row[bit >> 3] = (byte) (v >> 8);
								row[(bit >> 3) + 1] = (byte) v;
							} else {
								// Packs sub-byte samples from the most significant bit: at depth
								// 2, bit 2 shifts by 8 - 2 - 2 = 4.
								row[bit >> 3] |= v << (8 - depth - (bit & 7));
							}
						}
					}
					// The counter runs on across rows and passes, so filter types 0 to 4 recur in
					// turn.
					int f = filter++ % 5;
					raw.write(f);
					for (int i = 0; i < row.length; i++) {
						// a is the byte bpp back in this row, b the byte above, c the byte above
						// and to the left, each 0 where none exists; Paeth picks whichever of a,
						// b, c lies nearest to a + b - c, ties going to a, then b.
						int a = i >= bpp ? row[i - bpp] & 255 : 0, b = previous[i] & 255;
						int c = i >= bpp ? previous[i - bpp] & 255 : 0;
						int pa = Math.abs(b - c), pb = Math.abs(a - c), pc = Math.abs(a + b - 2 * c);
						int paeth = pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
						// Subtracts the predictor; write keeps the low 8 bits, which gives the
						// modulo-256 difference that PNG expects.
						raw.write(row[i] - (f == 0 ? 0 : f == 1 ? a : f == 2 ? b : f == 3 ? (a + b) >> 1 : paeth));
					}
					previous = row;
				}
			}
		}
		// IHDR holds width, height, depth, colour type, compression 0, filter method 0, then
		// interlace 1 or 0.
		ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) depth).put((byte) type);
		ihdr.put((byte) 0).put((byte) 0).put((byte) (adam7 ? 1 : 0));
		// PLTE is passed only for palette images; chunk drops the null parts.
		byte[] png = container(ihdr.array(), type == 3 ? palette : null, trns, idat.toByteArray());

		// The fixture must be what ImageIO reads (ImageIO widens keyed grey to 8 bits: not compared).
		Raster read = ImageIO.read(new ByteArrayInputStream(png)).getRaster();
		// The loop condition is false from the start for keyed grey, so those fixtures are not
		// compared.
		for (int y = 0; y < height && (type != 0 || trns == null); y++) {
			for (int x = 0; x < width * ch; x++) {
				assertEquals(samples[y][x], read.getSample(x / ch, y, x % ch));
			}
		}
		return png;
	}

	private static byte[] container(byte[] ihdr, byte[] palette, byte[] trns, byte[] idat) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The fixed eight-byte PNG signature.
		out.writeLong(0x89504E470D0A1A0AL);
		chunk(out, "IHDR", ihdr);
		chunk(out, "PLTE", palette);
		chunk(out, "tRNS", trns);
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		if (data != null) {
			// ISO-8859-1 maps each byte to one char and back unchanged, so type and data join into
			// one byte array for the CRC.
			byte[] typeAndData = (type + new String(data, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
			CRC32 crc = new CRC32();
			crc.update(typeAndData);
			out.writeInt(data.length);
			out.write(typeAndData);
			// The CRC covers type and data but not the length.
			out.writeInt((int) crc.getValue());
		}
	}

	/** The ARGB colour the samples of a pixel stand for. */
	private static int expected(int type, int depth, int[][] samples, int x, int y, byte[] palette, byte[] trns) {
		// 16-bit samples keep only their high byte (shift 8).
		int ch = channels(type), shift = depth == 16 ? 8 : 0;
		int[] s = new int[4];
		for (int c = 0; c < ch; c++) {
			s[c] = samples[y][x * ch + c];
		}
		switch (type) {
		case 0:
			// Lower depths scale to 0-255: at depth 2, sample 2 gives 2 * 255 / 3 = 170.
			int grey = depth == 16 ? s[0] >> 8 : s[0] * 255 / ((1 << depth) - 1);
			// The key is the full 16-bit value, compared with the unscaled sample; -1 never
			// matches.
			int key = trns == null ? -1 : (trns[0] & 255) << 8 | trns[1] & 255;
			return (s[0] == key ? 0 : 0xFF000000) | grey * 0x010101;
		case 2:
			int rgb = (s[0] >> shift) << 16 | (s[1] >> shift) << 8 | s[2] >> shift;
			// The key's low bytes are compared with the 8-bit colour, which fits the 8-bit samples
			// of the only keyed truecolour case.
			boolean keyed = trns != null && rgb == ((trns[1] & 255) << 16 | (trns[3] & 255) << 8 | trns[5] & 255);
			return (keyed ? 0 : 0xFF000000) | rgb;
		case 3:
			// Indices past the end of tRNS stay opaque.
			int alpha = trns != null && s[0] < trns.length ? trns[s[0]] & 255 : 255;
			return alpha << 24 | (palette[3 * s[0]] & 255) << 16 | (palette[3 * s[0] + 1] & 255) << 8 | palette[3 * s[0] + 2] & 255;
		case 4:
			// Grey with alpha: s[0] is grey, s[1] is alpha.
			return (s[1] >> shift) << 24 | (s[0] >> shift) * 0x010101;
		default:
			// RGBA, with channels in sample order.
			return (s[3] >> shift) << 24 | (s[0] >> shift) << 16 | (s[1] >> shift) << 8 | s[2] >> shift;
		}
	}

	private static void assertPixels(int image, int type, int depth, int[][] samples, byte[] palette, byte[] trns) {
		int width = samples[0].length / channels(type);
		// The size is checked before any pixel, so a wrong size fails on its own terms instead of
		// as an index error.
		assertEquals(width, NSystemDisplay.getWidth(image));
		assertEquals(samples.length, NSystemDisplay.getHeight(image));
		for (int y = 0; y < samples.length; y++) {
			for (int x = 0; x < width; x++) {
				assertEquals(expected(type, depth, samples, x, y, palette, trns), pixel(image, x, y),
						"type " + type + "/" + depth + " at " + x + "," + y);
			}
		}
	}

	/** The pixel of an image, read from the host's offscreen behind it. */
	private static int pixel(int image, int x, int y) {
		// The handle indexes the display driver's offscreen table; the pixel is read from the host
		// surface named by that entry's offscreenId.
		return TestHost.pixel(((DisplayDriver) LcdSystem.getDisplaySystem()).offscreens[image].offscreenId, x, y);
	}
}
