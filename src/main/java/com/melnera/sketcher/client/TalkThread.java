package com.melnera.sketcher.client;

import com.melnera.sketcher.client.data.DataConnectionThread;
import com.melnera.sketcher.common.Log;

import java.util.Arrays;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Records from the microphone and sends each tenth of a second on the data connection as an
 * event of type 110; when the talk ends it sends an event of type 100.
 */
final class TalkThread
extends Thread
{
	private final DataConnectionThread connection;
	/**
	 * Volatile because finish runs on another thread; the loop sees the change on its next pass.
	 */
	private volatile boolean talking = true;

	TalkThread(DataConnectionThread connection)
	{
		super("TalkThread");
		this.connection=connection;
		setDaemon(true);
	}

	/**
	 * Ends the talk after the chunk being recorded.
	 */
	final void finish()
	{
		this.talking=false;
	}

	@Override
	public final void run()
	{
		try
		{
			TargetDataLine line=AudioSystem.getTargetDataLine(StrokeHandler.FORMAT);
			line.open(StrokeHandler.FORMAT);
			line.start();
			// One tenth of a second of frames. For example, 2-byte frames at 8000 frames a second
			// give 1600 bytes.
			byte[] chunk=new byte[StrokeHandler.FORMAT.getFrameSize()*(int)StrokeHandler.FORMAT.getFrameRate()/10];

			while(this.talking)
			{
				// A read can return fewer bytes than the chunk, so only the bytes read are copied
				// and sent.
				int count=line.read(chunk, 0, chunk.length);
				if(count>0)
					this.connection.send(110, Arrays.copyOf(chunk, count));
			}

			line.stop();
			line.close();
		}
		catch(LineUnavailableException | IllegalArgumentException e)
		{
			Log.warn("Cannot record: "+e.getMessage());
		}
		// The end event also goes out when the line could not be opened, so the other side still
		// sees the talk end.
		this.connection.send(100, new byte[0]);
	}
}
