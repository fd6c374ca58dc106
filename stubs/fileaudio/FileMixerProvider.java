/*
 * Stand-in audio device for machines without one, such as this one: a javax.sound.sampled mixer
 * whose microphone records from a sound file and whose speaker plays into a file. It is used when
 * stubs/audio-device is on the class path, which registers this provider.
 *
 *   -Dfileaudio.in=FILE   what the microphone hears (a WAV or AU file); silence when not set
 *   -Dfileaudio.out=FILE  where played sound goes, appended as raw PCM; discarded when not set
 */
package fileaudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Provides the one file mixer.
 */
public class FileMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("File audio", "stand-in", "Records from and plays into files", "1.0") { };
	private static final FileMixer MIXER = new FileMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && info != INFO)
			throw new IllegalArgumentException("Not a file mixer: " + info);
		return MIXER;
	}
}

/**
 * A mixer with any number of speaker and microphone lines.
 */
class FileMixer implements Mixer {
	private static final Line.Info[] SOURCES = { new Line.Info(SourceDataLine.class) };
	private static final Line.Info[] TARGETS = { new Line.Info(TargetDataLine.class) };

	public Mixer.Info getMixerInfo() { return FileMixerProvider.INFO; }
	public Line.Info[] getSourceLineInfo() { return SOURCES; }
	public Line.Info[] getTargetLineInfo() { return TARGETS; }
	public Line.Info[] getSourceLineInfo(Line.Info info) { return info.getLineClass() == SourceDataLine.class ? SOURCES : new Line.Info[0]; }
	public Line.Info[] getTargetLineInfo(Line.Info info) { return info.getLineClass() == TargetDataLine.class ? TARGETS : new Line.Info[0]; }

	public boolean isLineSupported(Line.Info info) {
		return info.getLineClass() == SourceDataLine.class || info.getLineClass() == TargetDataLine.class;
	}

	public Line getLine(Line.Info info) throws LineUnavailableException {
		AudioFormat format = info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0
				? ((DataLine.Info) info).getFormats()[0] : new AudioFormat(8000f, 16, 1, true, false);
		if (info.getLineClass() == SourceDataLine.class)
			return new FileSourceLine(format);
		if (info.getLineClass() == TargetDataLine.class)
			return new FileTargetLine(format);
		throw new LineUnavailableException("No such line: " + info);
	}

	public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
	/**
	 * Gives no lines even while some are open, unlike the Mixer contract, whose getSourceLines()
	 * returns the source lines currently open on the mixer.
	 */
	public Line[] getSourceLines() { return new Line[0]; }
	public Line[] getTargetLines() { return new Line[0]; }
	public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("Not supported"); }
	public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("Not supported"); }
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
	public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
	public void open() { }
	public void close() { }
	/**
	 * Always open, even before open() or after close(), unlike a Mixer, whose isOpen() follows
	 * those calls.
	 */
	public boolean isOpen() { return true; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type control) { return false; }
	public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
	public void addLineListener(LineListener listener) { }
	public void removeLineListener(LineListener listener) { }
}

/**
 * What both kinds of line share: the format, the open and running states and the frame count.
 */
abstract class FileLine implements DataLine {
	protected AudioFormat format;
	protected boolean open, running;
	protected long frames;

	FileLine(AudioFormat format) {
		this.format = format;
	}

	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		open(format);
	}

	public void open(AudioFormat format) throws LineUnavailableException {
		this.format = format;
		open();
	}

	public void open() throws LineUnavailableException {
		open = true;
		frames = 0;
	}

	public void close() {
		open = false;
		running = false;
	}

	public boolean isOpen() { return open; }
	public void start() { running = true; }
	public void stop() { running = false; }
	public boolean isRunning() { return running; }
	public boolean isActive() { return running; }
	public void drain() { }
	public void flush() { }
	public AudioFormat getFormat() { return format; }
	public int getBufferSize() { return format.getFrameSize() * (int) format.getFrameRate(); }
	public int available() { return getBufferSize(); }
	public int getFramePosition() { return (int) frames; }
	public long getLongFramePosition() { return frames; }
	public long getMicrosecondPosition() { return (long) (frames * 1000000L / format.getFrameRate()); }
	public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type control) { return false; }
	public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
	/**
	 * Listeners are dropped, so no LineEvent for open, close, start or stop ever reaches them,
	 * unlike javax.sound.sampled lines, which send those events.
	 */
	public void addLineListener(LineListener listener) { }
	public void removeLineListener(LineListener listener) { }
}

/**
 * The speaker: what is written is appended to the file named by fileaudio.out.
 */
class FileSourceLine extends FileLine implements SourceDataLine {
	private OutputStream out;

	FileSourceLine(AudioFormat format) {
		super(format);
	}

	public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }

	public void open() throws LineUnavailableException {
		super.open();
		String path = System.getProperty("fileaudio.out");
		try {
			out = path == null ? OutputStream.nullOutputStream() : new FileOutputStream(path, true);
		} catch (IOException e) {
			throw (LineUnavailableException) new LineUnavailableException(e.getMessage()).initCause(e);
		}
	}

	public int write(byte[] data, int offset, int length) {
		try {
			synchronized (FileSourceLine.class) {
				out.write(data, offset, length);
				out.flush();
			}
		} catch (IOException e) {
			return 0;
		}
		frames += length / format.getFrameSize();
		return length;
	}

	public void close() {
		super.close();
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
		}
	}
}

/**
 * The microphone: reading gives the sound file named by fileaudio.in, then silence, at the pace
 * a real microphone would.
 */
class FileTargetLine extends FileLine implements TargetDataLine {
	private InputStream in;
	private long startTime;

	FileTargetLine(AudioFormat format) {
		super(format);
	}

	public Line.Info getLineInfo() { return new DataLine.Info(TargetDataLine.class, format); }

	public void open() throws LineUnavailableException {
		super.open();
		String path = System.getProperty("fileaudio.in");
		try {
			in = path == null ? InputStream.nullInputStream()
					: AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(path)));
		} catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
			throw (LineUnavailableException) new LineUnavailableException(e.getMessage()).initCause(e);
		}
	}

	public void start() {
		super.start();
		startTime = System.nanoTime();
	}

	public int read(byte[] data, int offset, int length) {
		length -= length % format.getFrameSize();
		// A microphone gives its frames as time passes.
		long due = startTime + (long) ((frames + length / format.getFrameSize()) * 1e9 / format.getFrameRate());
		long wait = due - System.nanoTime();
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return 0;
			}
		}
		int filled = 0;
		try {
			while (filled < length) {
				int count = in.read(data, offset + filled, length - filled);
				if (count < 0)
					break;
				filled += count;
			}
		} catch (IOException e) {
		}
		Arrays.fill(data, offset + filled, offset + length, (byte) 0);
		frames += length / format.getFrameSize();
		return length;
	}

	public void close() {
		super.close();
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
	}
}
