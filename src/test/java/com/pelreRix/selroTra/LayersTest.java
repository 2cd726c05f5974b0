/*
 * Checks three ways of drawing on layers. A flying image is an offscreen shown over the screen at
 * a position, named by the offscreen opened for its background. Its moves and shows are bracketed
 * by changeBackground calls, and draws through a linked layer must keep it on top. The NLayers
 * calls reach the display widget only in layers mode. A LayeredDrawer routes each id to the driver
 * of the layer held in its bits above LAYER_SHIFT.
 */
package com.pelreRix.selroTra;

import static com.pelreRix.selroTra.Screen.RED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.FieldSource;

import com.fenreren.microbsp.microui.natives.NSystemDisplay;
import com.fenreren.microui.layers.NLayers;
import com.fenreren.selroTra.LcdSystem;
import com.pelreRix.bosStackC.DisplayAdapter;
import com.pelreRix.selroTra.pelreRix.MaskLayer;

import ej.duik.Display;
import selroTra.selroTra.selroTra.ByteAccess;
import testhost.TestHost;

/** Flying images, hardware layers, and the LayeredDrawer. */
class LayersTest {

	private static final int GREEN = 0xFF00FF00;
	private static final int BLUE = 0xFF0000FF;

	@ParameterizedTest
	@FieldSource("com.pelreRix.selroTra.Screen#DRIVERS")
	void flyingImageShowsMovesAndHides(String driver) {
		TestHost.start(driver);
		// Drawing through a linked layer takes the flying images off and puts them back.
		int link = NSystemDisplay.linkOffscreen(0, false);
		int background = NSystemDisplay.openOffScreen(0, 4, 4, false);
		int image = NSystemDisplay.openOffScreen(0, 4, 4, false);
		NSystemDisplay.setAvailableColor(image, GREEN, 0, 0);
		NSystemDisplay.drawRect(image, 0, 0, 4, 4, 1, true);
		NSystemDisplay.setAvailableColor(link, BLUE, 0, 0);
		NSystemDisplay.drawRect(link, 0, 0, 64, 48, 1, true);
		// The background offscreen is the flying image's handle.
		assertEquals(0, NSystemDisplay.openFlyingImage(background, image, 0));
		NSystemDisplay.changeBackground(link, true);
		NSystemDisplay.setFlyingImagePosition(background, 10, 10);
		NSystemDisplay.showFlyingImage(background, true);
		NSystemDisplay.changeBackground(link, false);
		assertTrue(NSystemDisplay.isShownFlyingImage(background));
		assertEquals(GREEN, TestHost.pixel(0, 10, 10));
		assertEquals(GREEN, TestHost.pixel(0, 13, 13));
		// The 4x4 image at 10,10 covers 10 to 13, so 14,14 is the blue screen.
		assertEquals(BLUE, TestHost.pixel(0, 14, 14));

		NSystemDisplay.changeBackground(link, true);
		NSystemDisplay.setFlyingImagePosition(background, 20, 20);
		NSystemDisplay.changeBackground(link, false);
		// Once the image has moved to 20,20, its old spot shows the blue screen again.
		assertEquals(BLUE, TestHost.pixel(0, 11, 11));
		assertEquals(GREEN, TestHost.pixel(0, 21, 21));
		// A draw under the image keeps the image on top.
		NSystemDisplay.setAvailableColor(link, RED, 0, 0);
		NSystemDisplay.drawRect(link, 18, 18, 4, 8, 1, true);
		// The red rectangle spans 18 to 21 across and 18 to 25 down, while the image still covers
		// 20 to 23.
		assertEquals(RED, TestHost.pixel(0, 19, 21));
		assertEquals(GREEN, TestHost.pixel(0, 21, 21));
		// A shape wholly outside the clip leaves the image shown.
		NSystemDisplay.setClipRect(link, 0, 0, 64, 10);
		NSystemDisplay.drawEllipse(link, 0, 30, 10, 10, 0, true);
		assertEquals(GREEN, TestHost.pixel(0, 21, 21));
		// So does a copy under it, from another offscreen.
		int paint = NSystemDisplay.openOffScreen(0, 4, 4, false);
		NSystemDisplay.setAvailableColor(paint, RED, 0, 0);
		NSystemDisplay.drawRect(paint, 0, 0, 4, 4, 1, true);
		// The last argument, false, lets the copy ignore the clip of rows 0 to 9 set above, so it
		// lands at 23 to 26.
		NSystemDisplay.copyAreaNative(paint, 0, 0, 4, 4, link, 23, 23, false);
		assertEquals(GREEN, TestHost.pixel(0, 23, 23));
		assertEquals(RED, TestHost.pixel(0, 24, 24));

		NSystemDisplay.changeBackground(link, true);
		NSystemDisplay.showFlyingImage(background, false);
		NSystemDisplay.changeBackground(link, false);
		assertFalse(NSystemDisplay.isShownFlyingImage(background));
		// Once hidden, the image leaves what was drawn under it: the red rectangle at 21,21, the
		// blue screen at 22,22 and the red copy at 23,23.
		assertEquals(RED, TestHost.pixel(0, 21, 21));
		assertEquals(BLUE, TestHost.pixel(0, 22, 22));
		assertEquals(RED, TestHost.pixel(0, 23, 23));
		NSystemDisplay.closeFlyingImage(background);
		assertEquals(0, NSystemDisplay.openFlyingImage(background, image, 0));
	}

	@Test
	void layerCallsReachTheDisplay() {
		TestHost.start("opaque");
		Display display = TestHost.display();
		// An offscreen opened while layers mode is off can still be handed to setLayer once the
		// mode is on.
		int off = NSystemDisplay.openOffScreen(0, 4, 4, false);
		int flushes = display.layersFlushes;
		// Outside layers mode the layer calls do nothing.
		NLayers.prepareFlushMode(0, false);
		// setLayer reports false, and the flush count stays as read above.
		assertFalse(NLayers.setLayer(0, off, 1, 2, 3, 4, 5, 6, 7, 8, 9));
		NLayers.layersFlush(0);
		assertEquals(flushes, display.layersFlushes);

		NLayers.prepareFlushMode(0, true);
		assertTrue(display.layersMode);
		NLayers.setBackgroundColor(0, 0x123456);
		assertEquals(0x123456, display.layerBackgroundColor);
		assertTrue(NLayers.setLayer(0, off, 1, 2, 3, 4, 5, 6, 7, 8, 9));
		// The offscreen index goes out as that offscreen's native id.
		int nativeId = ((DisplayDriver) LcdSystem.getDisplaySystem()).offscreens[off].offscreenId;
		assertArrayEquals(new int[] { nativeId, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, display.layer);
		NLayers.layersFlush(0);
		assertEquals(flushes + 1, display.layersFlushes);
		NLayers.prepareFlushMode(0, false);
	}

	@Test
	void layeredDrawerSendsPackedIdsToTheirDriver() {
		// Two 8x8 widgets: the first sits behind a DisplayDriver as layer 0, the second behind a
		// MaskLayer as layer 1.
		Display first = new Display(8, 8);
		Display second = new Display(8, 8);
		LayeredDrawer drawer = new LayeredDrawer(new DisplayDriver[] { new DisplayDriver(0, new DisplayAdapter(first, false)),
				new MaskLayer(0, new DisplayAdapter(second, false)) });
		// Each driver is initialized by its index in the array.
		assertTrue(drawer.initialize(0));
		assertTrue(drawer.initialize(1));
		// Layer 1, the MaskLayer on the second display; the first display must stay untouched.
		int screen = 1 << LayeredDrawer.LAYER_SHIFT;
		drawer.setAvailableColor(screen, GREEN, 0, 0);
		drawer.drawRect(screen, 1, 1, 2, 2, 1, true);
		drawer.drawLine(screen, 4, 4, 6, 7, 0, true);
		// Both the filled rectangle and the end of the line reach the second display.
		assertEquals(GREEN, second.readPixel(0, 2, 2));
		assertEquals(GREEN, second.readPixel(0, 6, 7));
		assertEquals(0, first.readPixel(0, 2, 2));
		// Layer 1, the MaskLayer, reports 2 alpha levels; layer 0, the DisplayDriver, reports 0.
		assertEquals(2, drawer.getNumberOfAlphaLevels(screen));
		assertEquals(0, drawer.getNumberOfAlphaLevels(0));
		// Ids handed out carry the layer.
		int off = drawer.openOffscreen(screen, 3, 5, false);
		assertEquals(1, off >>> LayeredDrawer.LAYER_SHIFT);
		assertEquals(3, drawer.getWidth(off));
		assertEquals(5, drawer.getHeight(off));
		drawer.copyArea(screen, 1, 1, 2, 2, off, 1, 0, false);
		// Screen pixel 2,2 is copied from area 1,1 to 1,0 of the offscreen, so it lands at the
		// offscreen's 2,1. The offscreen is read at index 1 of the second display.
		assertEquals(GREEN, second.readPixel(1, 2, 1));
		assertTrue(drawer.collidesWith(screen, 0, 0, 8, 8, off, 0, 0, 0, 0, 3, 5, 0));
		// The calls that name no layer go to the first driver.
		drawer.drawPixel(null, 0, 4, 4, BLUE, false);
		assertEquals(BLUE, first.readPixel(0, 4, 4));
	}

	@Test
	void imagesAndBrushesGoToTheDriverOfTheirLayer() throws Exception {
		BufferedImage picture = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		picture.setRGB(0, 0, 3, 2, new int[] { RED, GREEN, BLUE, BLUE, GREEN, RED }, 0, 3);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		// First with no display started by the natives, then with one, which stays blank.
		Screen.noDisplaySystem();
		for (int run = 0; run < 2; run++) {
			Display second = new Display(20, 10);
			LayeredDrawer drawer = Screen.layeredDrawer(second);
			int screen = 1 << LayeredDrawer.LAYER_SHIFT;
			int image = drawer.decodeImage(screen, png.toByteArray(), 0, png.size(), 0);
			assertEquals(1, image >>> LayeredDrawer.LAYER_SHIFT);
			// Region 0,0 3x2 of the image is drawn at 16,0. Its red top-left pixel lands at 16,0,
			// and the blue first pixel of its second row at 16,1.
			drawer.drawRegion(image, 0, 0, 3, 2, 0, screen, 16, 0, false, true);
			assertEquals(RED, second.readPixel(0, 16, 0));
			assertEquals(BLUE, second.readPixel(0, 16, 1));
			// A brush, as setBrush sets it: the 'A' of the brush font.
			int font = drawer.addFont(ByteAccess.wrap(Screen.BRUSH_FONT)) << 24;
			drawer.setAvailableColor(screen, GREEN, 0, 0);
			drawer.setBrush(screen, font, 'A');
			drawer.drawLine(screen, 2, 5, 15, 8, 0, false);
			// The stamps reach two rows above the start and one below the end.
			assertEquals(GREEN, second.readPixel(0, 2, 3));
			assertEquals(GREEN, second.readPixel(0, 15, 9));
			// Nothing reached the host screen.
			assertEquals(0, Screen.count());
			TestHost.start("opaque");
		}
	}
}
