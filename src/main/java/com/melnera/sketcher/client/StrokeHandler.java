package com.melnera.sketcher.client;

import com.melnera.sketcher.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays what one user says: the chunks of sound that arrive while the user talks, until the end
 * of the talk.
 */
final class StrokeHandler
{
	/**
	 * The sound on the data connection: 8 kHz, 16-bit signed little-endian mono.
	 */
	static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);

	private final List<byte[]> held = new ArrayList<byte[]>();
	private SourceDataLine line;

	/**
	 * Adds a chunk of sound. Playing starts once more than delay chunks have come, so that a
	 * late chunk does not break the sound.
	 */
	final synchronized void addPoint(byte[] data, int delay)
	{
		// Once the line is playing, chunks are written straight to it, and held is no longer used.
		if (line != null) {
			line.write(data, 0, data.length);
			return;
		}
		held.add(data);
		// Playing starts when the count passes delay. With delay 2, the third chunk starts it, and
		// with delay 0 the first one does.
		if (held.size() > delay)
			play();
	}

	/**
	 * Ends the talk: plays what is still held and lets the line run out.
	 */
	final synchronized void finish()
	{
		// Without this, a talk shorter than the delay would never be heard.
		if (line == null && !held.isEmpty())
			play();
		if (line != null) {
			line.drain();
			line.close();
			line = null;
		}
	}

	private void play()
	{
		try {
			line = AudioSystem.getSourceDataLine(FORMAT);
			line.open(FORMAT);
			line.start();
			for (byte[] data : held)
				line.write(data, 0, data.length);
		} catch (LineUnavailableException | IllegalArgumentException e) {
			Log.warn("Cannot play sound: " + e.getMessage());
			// The held chunks are dropped. Later chunks are held again until the delay is passed
			// once more.
			line = null;
		}
		held.clear();
	}

	/**
	 * The handlers of the users in the room, one a user, made when first asked for.
	 */
	static final class Registry
	{
		private final ClientConnectionThread thread;
		private final Map<Integer, StrokeHandler> handlers = new HashMap<Integer, StrokeHandler>();

		Registry(ClientConnectionThread thread){this.thread=thread;}

		/**
		 * Returns the user's handler, or null for a user who is not in the room.
		 */
		final synchronized StrokeHandler getHandler(int userId)
		{
			// A user who has left loses their handler, so if they return they get a fresh one with
			// nothing held.
			if (!this.thread.getSessions().containsKey(userId)) {
				this.handlers.remove(userId);
				return null;
			}
			StrokeHandler handler = this.handlers.get(userId);
			if (handler == null) {
				handler = new StrokeHandler();
				this.handlers.put(userId, handler);
			}
			return handler;
		}
	}
}
