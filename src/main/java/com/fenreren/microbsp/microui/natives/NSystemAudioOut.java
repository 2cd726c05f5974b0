/*
 * Forwards audio requests to AudioPlayer under one shared lock, so init, playTone and stopTone
 * never overlap; init also starts the UI server first.
 */
package com.fenreren.microbsp.microui.natives;

import com.fenreren.microbsp.microui.Startup;

public class NSystemAudioOut {

	static Object lock = new Object();
	
	public static boolean init() {
		boolean result;
		synchronized (lock) {
			Startup.initialize();
			result = AudioPlayer.initialize();
		}
		return result;
	}
	
	public static boolean playTone(byte note, int duration, byte volume) {
		synchronized (lock) {
			AudioPlayer.playTone(note,duration,volume);
		}
		// Always reports success.
		return true;
	}
	
	public static boolean stopTone() {
		synchronized (lock) {
			AudioPlayer.stopTone();
		}		
		return true;
	}
	
}
