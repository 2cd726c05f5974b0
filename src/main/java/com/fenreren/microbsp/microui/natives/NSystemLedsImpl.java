/*
 * Reports the LED count and reads or sets LED intensity through the device's Led objects, caching
 * the device count after the first getNbLeds call.
 */
package com.fenreren.microbsp.microui.natives;

import com.fenreren.microbsp.microui.Properties;
import com.fenreren.microbsp.microui.Startup;

import ej.duik.Device;
import ej.duik.Led;

public class NSystemLedsImpl {
	
	static int nbLeds = -1;

	public static int getNbLeds() { 
		// -1 marks the count as not yet read, so later calls reuse the cached count without
		// querying the device.
		if (nbLeds==-1) {
			Startup.initialize();
			Device device = Device.getDevice();
			nbLeds = device.getVisualObjects(Led.class).length;
		}
		// The property may override the device count.
		return Properties.get("com.fenreren.microbsp.microui.io.leds", nbLeds);

	}
	public static void setLedIntensityNative(int ledId, int intensity) {
		Device device = Device.getDevice();
		Led led = (Led) device.getVisualObject(Led.class,ledId);
		led.setIntensity(intensity);
	}				
	
	public static int getLedIntensityNative(int ledId){
		Device device = Device.getDevice();
		Led led = (Led) device.getVisualObject(Led.class,ledId);
		return led.getIntensity();
	}
}
