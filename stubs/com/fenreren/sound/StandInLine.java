package com.fenreren.sound;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for the sound device: a source line that keeps every byte written to it. It plays in
 * real time: write returns once no more than a buffer of data is waiting to be played, drain waits
 * until it has been played, flush drops what is waiting (the bytes stay kept).
 */
public class StandInLine implements SourceDataLine {

	private final StandInMixerProvider.StandInMixer mixer;
	private final DataLine.Info info;
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private AudioFormat format;
	private int bufferSize;
	private boolean open;
	private boolean running;
	/** System.nanoTime() at which the data written so far has been played. */
	private long playedAt;

	StandInLine(StandInMixerProvider.StandInMixer mixer, DataLine.Info info) {
		this.mixer = mixer;
		this.info = info;
	}

	/** @return every byte written since the line was made. */
	public synchronized byte[] written() {
		return written.toByteArray();
	}

	@Override
	public synchronized void open(AudioFormat format, int bufferSize) {
		this.format = format;
		this.bufferSize = bufferSize;
		this.open = true;
		mixer.opened(this, true);
	}

	@Override
	public void open(AudioFormat format) {
		// a tenth of a second
		open(format, (int) (format.getFrameRate() / 10) * format.getFrameSize());
	}

	@Override
	public void open() {
		open(info.getFormats()[0]);
	}

	/**
	 * Playback time advances even before start, and a length that is not a whole number of frames
	 * is accepted; a Java Sound line plays nothing until started and refuses such a length with
	 * IllegalArgumentException.
	 */
	@Override
	public synchronized int write(byte[] b, int off, int len) {
		written.write(b, off, len);
		playedAt = Math.max(playedAt, System.nanoTime()) + nanos(len);
		waitUntilPlayed(bufferSize);
		return len;
	}

	@Override
	public synchronized void drain() {
		waitUntilPlayed(0);
	}

	@Override
	public synchronized void flush() {
		playedAt = System.nanoTime();
		notifyAll();
	}

	private long nanos(long bytes) {
		return (long) (bytes * 1e9 / (format.getFrameRate() * format.getFrameSize()));
	}

	/** Waits until no more than the given number of bytes wait to be played. */
	private void waitUntilPlayed(int bytes) {
		long left;
		while ((left = playedAt - nanos(bytes) - System.nanoTime()) > 0) {
			try {
				wait(left / 1_000_000 + 1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	@Override
	public synchronized void start() {
		running = true;
	}

	@Override
	public synchronized void stop() {
		running = false;
	}

	@Override
	public synchronized boolean isRunning() {
		return running;
	}

	@Override
	public boolean isActive() {
		return isRunning();
	}

	@Override
	public synchronized AudioFormat getFormat() {
		return format != null ? format : info.getFormats()[0];
	}

	@Override
	public synchronized int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Always the buffer size, whereas Java Sound gives the number of bytes that can be written
	 * without blocking.
	 */
	@Override
	public int available() {
		return getBufferSize();
	}

	@Override
	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	@Override
	public synchronized long getLongFramePosition() {
		return written.size() / getFormat().getFrameSize();
	}

	@Override
	public long getMicrosecondPosition() {
		return (long) (getLongFramePosition() * 1e6 / getFormat().getFrameRate());
	}

	@Override
	public float getLevel() {
		return javax.sound.sampled.AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public DataLine.Info getLineInfo() {
		return info;
	}

	@Override
	public synchronized void close() {
		open = false;
		running = false;
		playedAt = System.nanoTime();
		mixer.opened(this, false);
		notifyAll();
	}

	@Override
	public synchronized boolean isOpen() {
		return open;
	}

	@Override
	public Control[] getControls() {
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	@Override
	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("Unsupported control type: " + control);
	}

	/**
	 * Listeners are ignored, so no open, close, start or stop events are sent, unlike a Java Sound
	 * line.
	 */
	@Override
	public void addLineListener(LineListener listener) {
	}

	@Override
	public void removeLineListener(LineListener listener) {
	}
}
