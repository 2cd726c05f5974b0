/*
 * Turns tone requests into sound on one shared output line. initialize opens the line, and until
 * it succeeds playTone returns at once. Each playTone clears the current writer and starts a new
 * daemon writer thread. That thread first joins the previous writer, so only one thread ever
 * writes to the line. It then writes chunks for as long as it is still the thread in player.
 */
package com.fenreren.microbsp.microui.natives;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays tones through javax.sound.sampled: a sine wave in 16-bit signed mono PCM at 44.1 kHz,
 * written to one SourceDataLine by a daemon thread, so that playTone returns at once. The callers
 * hold NSystemAudioOut's lock. Nothing in the project fixes the units; they are chosen here: note
 * is a MIDI note number (69 is A4, 440 Hz), duration is in milliseconds, volume goes from 0 to 127.
 */
class AudioPlayer {

	/**
	 * 44100 Hz, 16 bits, one channel, signed, little-endian, matching the byte order the writer
	 * produces.
	 */
	static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, false);

	/** Samples written at a time; a stopped tone may still sound for one chunk (10 ms). */
	private static final int CHUNK = 441;

	private static SourceDataLine line;

	/** The thread writing the current tone; a thread that is no longer this one stops writing. */
	private static volatile Thread player;

	/**
	 * Opens the line once.
	 *
	 * @return false when the machine has no line for the format.
	 */
	static boolean initialize() {
		// A failure leaves line null, so a later call tries to open it again.
		if (line == null) {
			try {
				SourceDataLine l = AudioSystem.getSourceDataLine(FORMAT);
				l.open(FORMAT);
				l.start();
				line = l;
			} catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
				return false;
			}
		}
		return true;
	}

	/** Replaces the tone being played. Does nothing before a successful initialize. */
	static void playTone(byte note, int duration, byte volume) {
		// The previous writer is captured before stopTone clears player, so that the new writer
		// can wait for it.
		Thread previous = player;
		stopTone();
		if (line == null) {
			return;
		}
		// Equal temperament around note 69: note 81 gives 880 Hz, note 57 gives 220 Hz.
		double frequency = 440 * Math.pow(2, (note - 69) / 12.0);
		// Volume 127 gives the full 32767.
		double amplitude = Short.MAX_VALUE * volume / 127.0;
		// Widened to long before multiplying: 500 ms gives 500*44100/1000 = 22050 samples.
		int samples = (int) ((long) duration * (int) FORMAT.getSampleRate() / 1000);
		Thread writer = new Thread(() -> write(previous, frequency, amplitude, samples), "tone");
		writer.setDaemon(true);
		player = writer;
		writer.start();
	}

	/** Silences the tone being played. */
	static void stopTone() {
		// Clearing player makes the current writer leave after its chunk; flush drops what the
		// line still holds.
		if (player != null) {
			player = null;
			line.flush();
		}
	}

	/** Waits for the previous writer to give up, then writes the tone while it is the current one. */
	private static void write(Thread previous, double frequency, double amplitude, int samples) {
		try {
			if (previous != null) {
				// Joining keeps two writers from interleaving chunks on the line.
				previous.join();
			}
		} catch (InterruptedException e) {
			return;
		}
		double rate = FORMAT.getSampleRate();
		byte[] chunk = new byte[CHUNK << 1];
		// player is checked before each chunk, which is why a stopped tone may still sound for one
		// chunk.
		for (int i = 0; i < samples && player == Thread.currentThread();) {
			int n = Math.min(CHUNK, samples - i);
			for (int j = 0; j < n; j++, i++) {
				// i keeps counting across chunks, so the sine phase runs on without a jump.
				int value = (int) Math.round(amplitude * Math.sin(2 * Math.PI * frequency * i / rate));
				// The low byte goes first, as the little-endian format requires.
				chunk[j << 1] = (byte) value;
				chunk[(j << 1) + 1] = (byte) (value >> 8);
			}
			line.write(chunk, 0, n << 1);
		}
	}
}
