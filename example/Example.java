/*
 * Drives the simulator natives from a plain main method, with no application. The panel widgets
 * are added to the shared Device before any native runs, because LCDSystem takes the first Display
 * of that same Device and falls back to a NullDisplay when there is none. Drawing then goes
 * through one graphics context id until flushScreen. The LEDs are set and read back through
 * NSystemLedsImpl. The character display is written through NSystemAlphaNumericDisplay, and its
 * rows are read back from the widget itself.
 */
import java.io.File;

import com.fenreren.hil.ExternalLoader;
import com.fenreren.microbsp.microui.natives.NSystemAlphaNumericDisplay;
import com.fenreren.microbsp.microui.natives.NSystemDisplay;
import com.fenreren.microbsp.microui.natives.NSystemLedsImpl;

import ej.duik.AlphaNumericDisplay;
import ej.duik.Device;
import ej.duik.Display;
import ej.duik.Led;
import selroTra.selroTra.ObjectLookup;

/**
 * Plays the simulator host: builds a front panel with a display, three LEDs and a character
 * display, then calls the natives as an application would. It saves the screen as screen.png and
 * prints the LEDs and the character grid.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Display display = new Display(160, 120);
		AlphaNumericDisplay text = new AlphaNumericDisplay(16, 2, 2, true);
		Device.getDevice().add(display);
		for (int i = 0; i < 3; i++) {
			Device.getDevice().add(new Led());
		}
		Device.getDevice().add(text);
		ObjectLookup.register("IExternalLoaderIndirection", new ExternalLoader(false));

		// The returned id is passed to every drawing call and printed at the end.
		int gc = NSystemDisplay.initAndGetNextGraphicsContextId(0);
		NSystemDisplay.setAvailableColor(gc, 0xFFFFFFFF, 0, 0);
		NSystemDisplay.drawRect(gc, 0, 0, 160, 120, 1, false);
		NSystemDisplay.setAvailableColor(gc, 0xFF2060C0, 0, 0);
		NSystemDisplay.drawRect(gc, 10, 10, 60, 40, 1, false);
		NSystemDisplay.setAvailableColor(gc, 0xFFC02020, 0, 0);
		NSystemDisplay.drawCircle(gc, 90, 10, 50, 0, false);
		NSystemDisplay.drawLine(gc, 10, 110, 150, 60, 0, false);
		NSystemDisplay.setAvailableColor(gc, 0xFF20A040, 0, 0);
		// The 6 is the length of the coordinate array.
		NSystemDisplay.drawPolygon(gc, new int[] { 20, 100, 60, 60, 70, 110 }, 6, 1, false);
		// The drawing is flushed before the display saves its screen to the file.
		NSystemDisplay.flushScreen(gc);
		display.saveScreen(new File("screen.png"));

		// The count comes from the natives, not from the three LEDs added above; when all three
		// are seen, the intensities set are 0, 100 and 200.
		for (int led = 0; led < NSystemLedsImpl.getNbLeds(); led++) {
			NSystemLedsImpl.setLedIntensityNative(led, led * 100);
			System.out.println("LED " + led + ": " + NSystemLedsImpl.getLedIntensityNative(led));
		}

		NSystemAlphaNumericDisplay.init(0, 1);
		char[] hello = "Hello, panel".toCharArray();
		NSystemAlphaNumericDisplay.drawChars(0, 2, 0, hello, 0, hello.length, false);
		NSystemAlphaNumericDisplay.flushDisplay(0);
		// text.rows is read from the widget, so every row it has is printed between bars.
		for (int row = 0; row < text.rows; row++) {
			System.out.println("|" + text.line(row) + "|");
		}
		System.out.println("screen.png written (" + gc + ")");
	}
}
