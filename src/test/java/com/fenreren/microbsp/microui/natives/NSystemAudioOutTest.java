package com.fenreren.microbsp.microui.natives;

import static org.junit.jupiter.api.Assertions.*;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenreren.sound.StandInLine;
import com.fenreren.sound.StandInMixerProvider;

/** The tone natives, on the stand-in sound line (44.1 kHz, 16-bit little-endian mono). */
class NSystemAudioOutTest {

	private static final int RATE = 44100;

	private static StandInLine line;

	@BeforeAll
	static void init() {
		// the stand-in line even where the machine has a sound device
		System.setProperty("javax.sound.sampled.SourceDataLine", StandInMixerProvider.class.getName() + "#Stand-in");
		assertTrue(NSystemAudioOut.init());
		line = (StandInLine) AudioSystem.getMixer(StandInMixerProvider.INFO).getSourceLines()[0];
	}

	/** @return the samples written from sample index from on, once no more come for 200 ms. */
	private static short[] samplesFrom(int from) throws InterruptedException {
		// Polls until the written length is the same before and after a 200 ms sleep, so a tone
		// still being written is not cut short.
		int length;
		do {
			length = line.written().length;
			Thread.sleep(200);
		} while (line.written().length != length);
		byte[] bytes = line.written();
		short[] samples = new short[bytes.length / 2 - from];
		for (int i = 0; i < samples.length; i++) {
			int at = (from + i) * 2;
			// Little-endian: the low byte is masked to stay unsigned and the high byte keeps its
			// sign, so bytes 0x34, 0x12 give 0x1234.
			samples[i] = (short) ((bytes[at] & 0xFF) | (bytes[at + 1] << 8));
		}
		return samples;
	}

	/**
	 * A sine of f Hz lasting t seconds changes sign about 2·f·t times: 440 Hz for 0.25 s gives
	 * 220, and 880 Hz for 0.1 s gives 176.
	 */
	private static int signChanges(short[] samples) {
		int changes = 0;
		for (int i = 1; i < samples.length; i++) {
			if ((samples[i - 1] < 0) != (samples[i] < 0)) {
				changes++;
			}
		}
		return changes;
	}

	private static int samplesSoFar() {
		return line.written().length / 2;
	}

	@Test
	void playsAToneOfItsPitchAndLengthWithoutBlockingAndStopsIt() throws InterruptedException {
		int from = samplesSoFar();
		assertTrue(NSystemAudioOut.playTone((byte) 69, 250, (byte) 127));
		short[] tone = samplesFrom(from);
		assertEquals(RATE / 4, tone.length);
		assertEquals(220, signChanges(tone), 2); // 440 Hz for 0.25 s
		// RATE / 1760 is sample 25, a quarter of the roughly 100-sample period of 440 Hz.
		assertEquals(Short.MAX_VALUE, tone[RATE / 1760], 1); // the first crest, at full volume

		from = samplesSoFar();
		long start = System.nanoTime();
		assertTrue(NSystemAudioOut.playTone((byte) 81, 5000, (byte) 64));
		// A 5 s tone must return within 1 s. Fewer than RATE samples after stopTone shows that it
		// ended well before its 5 s.
		assertTrue(System.nanoTime() - start < 1_000_000_000L, "playTone waited for the tone");
		Thread.sleep(300);
		assertTrue(NSystemAudioOut.stopTone());
		assertTrue(samplesFrom(from).length < RATE, "the tone went on after stopTone");
	}

	@Test
	void aNewToneReplacesTheOneThatPlays() throws InterruptedException {
		int from = samplesSoFar();
		NSystemAudioOut.playTone((byte) 57, 5000, (byte) 127);
		Thread.sleep(200);
		NSystemAudioOut.playTone((byte) 81, 100, (byte) 127);
		short[] samples = samplesFrom(from);
		assertTrue(samples.length < RATE, "the first tone was not cut");
		short[] second = java.util.Arrays.copyOfRange(samples, samples.length - RATE / 10, samples.length);
		assertEquals(176, signChanges(second), 2); // 880 Hz for 0.1 s
	}
}
