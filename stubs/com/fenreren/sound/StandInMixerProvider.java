package com.fenreren.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the sound device: a Java Sound mixer (registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider) whose source lines keep what was written.
 * It offers 16-bit signed mono PCM lines at any rate and in either byte order.
 */
public class StandInMixerProvider extends MixerProvider {

	public static final Mixer.Info INFO = new Mixer.Info("Stand-in", "stand-in", "Keeps what was written", "1") {
	};

	private static final StandInMixer MIXER = new StandInMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == INFO) {
			return MIXER;
		}
		throw new IllegalArgumentException("Mixer not supported: " + info);
	}

	/** The mixer; its source lines are the lines opened on it. */
	static class StandInMixer implements Mixer {

		private static final Line.Info[] SOURCE = {
				new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
						new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false),
						new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, true) },
						AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED) };

		private final List<StandInLine> lines = new ArrayList<>();

		synchronized void opened(StandInLine line, boolean open) {
			lines.remove(line);
			if (open) {
				lines.add(line);
			}
		}

		@Override
		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		@Override
		public Line.Info[] getSourceLineInfo() {
			return SOURCE.clone();
		}

		@Override
		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		@Override
		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		@Override
		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		@Override
		public boolean isLineSupported(Line.Info info) {
			return info.matches(SOURCE[0]);
		}

		@Override
		public Line getLine(Line.Info info) {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("Line not supported: " + info);
			}
			return new StandInLine(this, (DataLine.Info) SOURCE[0]);
		}

		@Override
		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		@Override
		public synchronized Line[] getSourceLines() {
			return lines.toArray(new Line[0]);
		}

		@Override
		public Line[] getTargetLines() {
			return new Line[0];
		}

		@Override
		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("Synchronization not supported");
		}

		@Override
		public void unsynchronize(Line[] lines) {
			throw new IllegalArgumentException("Synchronization not supported");
		}

		@Override
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		@Override
		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		@Override
		public void open() {
		}

		@Override
		public void close() {
		}

		/**
		 * Always true, and open and close do nothing here; a Java Sound mixer reports closed until
		 * it is opened and again after close.
		 */
		@Override
		public boolean isOpen() {
			return true;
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
		 * Listeners are ignored, so this mixer never sends line events, unlike a Java Sound mixer.
		 */
		@Override
		public void addLineListener(LineListener listener) {
		}

		@Override
		public void removeLineListener(LineListener listener) {
		}
	}
}
