/*
 * Stands in for the machine's audio output device, which these machines lack: one mixer whose
 * lines and clips take 16-bit signed PCM and discard it, taking as long as the sound would take
 * to play. Java's software synthesizer, and so MicroEmulator's MIDI players, play through its
 * lines; MicroEmulator's MP3 player plays through a clip.
 */
package sound;

import java.io.IOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/** Offers the silent mixer to Java Sound (registered in META-INF/services). */
public class SilentMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Silent output", "game", "Discards the sound", "1.0") {
	};

	/** Any rate and channel count, 16-bit signed, either byte order. */
	static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true)},
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	/** A clip in the same formats. */
	static final DataLine.Info CLIP = new DataLine.Info(Clip.class, LINE.getFormats(), AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && info != INFO)
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		return new SilentMixer();
	}
}

/** The device: hands out any number of silent output lines and clips. */
final class SilentMixer extends PlainLine implements Mixer {
	public Mixer.Info getMixerInfo() {
		return SilentMixerProvider.INFO;
	}

	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] {SilentMixerProvider.LINE, SilentMixerProvider.CLIP};
	}

	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[0];
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info) {
		return info.matches(SilentMixerProvider.LINE) || info.matches(SilentMixerProvider.CLIP);
	}

	public Line getLine(Line.Info info) {
		if (!isLineSupported(info))
			throw new IllegalArgumentException("not supported: " + info);
		return info.matches(SilentMixerProvider.LINE) ? (Line) new SilentLine() : new SilentClip();
	}

	/** No limit, so Java Sound takes it for a mixing device. */
	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	public Line[] getSourceLines() {
		return new Line[0];
	}

	public Line[] getTargetLines() {
		return new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("no synchronization");
	}

	public void unsynchronize(Line[] lines) {
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	public void open() {
	}

	public void close() {
	}

	public boolean isOpen() {
		return true;
	}
}

/**
 * An output line: write takes the PCM and, while the line runs, returns when the frames written
 * since start would have been played.
 */
final class SilentLine extends PlainLine implements SourceDataLine {
	private AudioFormat format;
	private int bufferSize;
	private boolean open, running;
	/** When start was called, and the frames written since. */
	private long startMillis, frames;

	public void open(AudioFormat format, int bufferSize) {
		if (!SilentMixerProvider.LINE.isFormatSupported(format))
			throw new IllegalArgumentException("not supported: " + format);
		this.format = format;
		this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize() / 2;
		open = true;
	}

	public void open(AudioFormat format) {
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	public void open() {
		open(new AudioFormat(44100, 16, 2, true, false));
	}

	public int write(byte[] b, int off, int len) {
		if (!open)
			return 0;
		len -= len % format.getFrameSize();
		if (running) {
			frames += len / format.getFrameSize();
			long wait = startMillis + (long) (frames * 1000 / format.getFrameRate()) - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return len;
	}

	public void start() {
		startMillis = System.currentTimeMillis();
		frames = 0;
		running = true;
	}

	public void stop() {
		running = false;
	}

	public void close() {
		running = false;
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isActive() {
		return running;
	}

	public AudioFormat getFormat() {
		return format;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int available() {
		return bufferSize;
	}

	public void drain() {
	}

	public void flush() {
	}

	public int getFramePosition() {
		return (int) frames;
	}

	public long getLongFramePosition() {
		return frames;
	}

	public long getMicrosecondPosition() {
		return format == null ? 0 : (long) (frames * 1000000 / format.getFrameRate());
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line.Info getLineInfo() {
		return SilentMixerProvider.LINE;
	}
}

/**
 * A clip: open reads its stream to the end and keeps only the length. Once started, its position
 * moves on in real time, through the loops asked for, and it stops at the end of the last one.
 */
final class SilentClip extends PlainLine implements Clip {
	private AudioFormat format;
	private boolean open;
	/** The length in frames, and the position when the clip last started or stopped. */
	private long frameLength, position;
	/** The loops after this pass, or LOOP_CONTINUOUSLY. */
	private int loops;
	/** When the clip last started, or -1 while it is stopped. */
	private long startMillis = -1;

	public void open(AudioInputStream stream) throws IOException {
		setFormat(stream.getFormat());
		byte[] buffer = new byte[4096];
		long bytes = 0;
		for (int read; (read = stream.read(buffer)) > 0;)
			bytes += read;
		frameLength = bytes / format.getFrameSize();
	}

	public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
		setFormat(format);
		frameLength = bufferSize / format.getFrameSize();
	}

	private void setFormat(AudioFormat format) {
		if (!SilentMixerProvider.CLIP.isFormatSupported(format))
			throw new IllegalArgumentException("not supported: " + format);
		this.format = format;
		position = 0;
		open = true;
	}

	public void open() {
		throw new IllegalArgumentException("a clip opens with its data");
	}

	/** The frame reached now; a running clip that has played its last loop stops at the end. */
	private long frame() {
		if (startMillis < 0)
			return position;
		long played = (System.currentTimeMillis() - startMillis) * (long) format.getFrameRate() / 1000;
		if (loops == LOOP_CONTINUOUSLY || played < frameLength - position + loops * frameLength)
			return frameLength == 0 ? 0 : (position + played) % frameLength;
		startMillis = -1;
		position = frameLength;
		return position;
	}

	public void loop(int count) {
		position = frame();
		loops = count;
		startMillis = System.currentTimeMillis();
	}

	public void start() {
		loop(0);
	}

	public void stop() {
		position = frame();
		startMillis = -1;
	}

	public void close() {
		stop();
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	public boolean isRunning() {
		frame();
		return startMillis >= 0;
	}

	public boolean isActive() {
		return isRunning();
	}

	public void setFramePosition(int frames) {
		position = frames;
		if (startMillis >= 0)
			startMillis = System.currentTimeMillis();
	}

	public void setMicrosecondPosition(long microseconds) {
		setFramePosition((int) (microseconds * format.getFrameRate() / 1000000));
	}

	public int getFramePosition() {
		return (int) frame();
	}

	public long getLongFramePosition() {
		return frame();
	}

	public long getMicrosecondPosition() {
		return format == null ? 0 : (long) (frame() * 1000000 / format.getFrameRate());
	}

	public int getFrameLength() {
		return (int) frameLength;
	}

	public long getMicrosecondLength() {
		return format == null ? 0 : (long) (frameLength * 1000000 / format.getFrameRate());
	}

	/** Loops always run over the whole clip. */
	public void setLoopPoints(int start, int end) {
	}

	public AudioFormat getFormat() {
		return format;
	}

	public int getBufferSize() {
		return format == null ? 0 : (int) frameLength * format.getFrameSize();
	}

	public int available() {
		return 0;
	}

	public void drain() {
	}

	public void flush() {
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line.Info getLineInfo() {
		return SilentMixerProvider.CLIP;
	}
}

/** What the mixer and its lines share: no controls, and no listeners to tell. */
abstract class PlainLine implements Line {
	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("no controls");
	}

	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}
}
