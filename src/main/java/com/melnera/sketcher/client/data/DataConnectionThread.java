package com.melnera.sketcher.client.data;

import com.melnera.sketcher.client.event.RemoteEvent;
import com.melnera.sketcher.client.event.RemoteEventListener;
import com.melnera.sketcher.common.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The voice connection to the server's voice room. It sends the user's connection key first;
 * each event after that, either way, is the user key, the type, the length and the bytes.
 */
public final class DataConnectionThread extends Thread
{
	//{{{ Variable definitions
	private final InetSocketAddress address;
	/**
	 * The key is sent once on connect and again at the start of every outgoing event.
	 */
	private final Integer userKey;
	private final Socket socket = new Socket();
	private DataOutputStream output;
	private RemoteEventListener handler;
	//}}}

	public DataConnectionThread(InetSocketAddress address, Integer userKey)
	{
		super("DataConnectionThread");
		this.address = address;
		this.userKey = userKey;
		// As a daemon, this thread does not keep the JVM running.
		setDaemon(true);
	}

	public final void setHandler(RemoteEventListener handler)
	{
		this.handler = handler;
	}

	/**
	 * Sends one event of this user; it is dropped when the connection is not open.
	 */
	public final synchronized void send(int type, byte[] data)
	{
		// send() shares the lock with run()'s setup and teardown. An event never precedes the
		// connection key and never writes to a stream being cleared. Until run() opens the stream,
		// events are dropped.
		if (output == null)
			return;
		try {
			output.writeInt(userKey.intValue());
			output.writeInt(type);
			output.writeInt(data.length);
			output.write(data);
			output.flush();
		} catch (IOException e) {
			// After one failed write every later send is dropped, while the reading loop keeps
			// going until its own read fails.
			output = null;
		}
	}

	@Override
	public final void interrupt()
	{
		// The flag is set before closing, so run() sees isInterrupted() and does not log the
		// resulting exception.
		super.interrupt();
		// Closing the socket ends the blocked read in run().
		try {
			// Closing the socket makes a blocked read throw an IOException, which ends the loop.
			socket.close();
		} catch (IOException e) {
		}
	}

	@Override
	public final void run()
	{
		try {
			socket.connect(address);
			synchronized (this) {
				// The stream is published and the key written under the same lock, so no send()
				// can slip in ahead of the key.
				output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				output.writeInt(userKey.intValue());
				output.flush();
			}
			DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			// The interrupt flag is only checked between events. A blocked read is ended by
			// interrupt() closing the socket.
			while (!isInterrupted()) {
				int userId = input.readInt();
				int type = input.readInt();
				// The length field sizes the buffer. readFully() then waits for exactly that many
				// bytes.
				byte[] data = new byte[input.readInt()];
				input.readFully(data);
				// Events that arrive before a handler is set are read and discarded.
				if (handler != null)
					handler.onEvent(new RemoteEvent(userId, type, data));
			}
		} catch (IOException e) {
			// This is logged only when the connection closes without interrupt() being called.
			if (!isInterrupted())
				Log.info("Data connection closed: " + e.getMessage());
		} finally {
			synchronized (this) {
				// Clearing the stream makes later sends drop silently instead of failing on a
				// closed socket.
				output = null;
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
