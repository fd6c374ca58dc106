/*
 * Runs one daemon reader thread per connection that parses frames into Received records on the
 * incoming queue, finishing with the END marker when the stream fails or closes. Only the test's
 * own thread moves records from that queue into the received list, inside await() and
 * receivesWithin(), so the list is never shared between threads. A frame is an unsigned short
 * holding the body length minus one, then a body of the sender key, a byte holding the name length
 * minus one, the name as two-byte chars and the command's payload.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.StreamableUtils;
import com.melnera.sketcher.server.Command;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Test helper: speaks the frame format to a server on loopback with the server's own command
 * classes, and keeps every command it receives with its source key.
 */
class WireClient implements AutoCloseable {
	static class Received {
		final int key;
		final Command command;
		Received(int key, Command command) { this.key = key; this.command = command; }
	}

	final Socket socket;
	final DataInputStream in;
	final DataOutputStream out;
	final List<Received> received = new ArrayList<Received>();
	final BlockingQueue<Received> incoming = new LinkedBlockingQueue<Received>();
	/**
	 * Compared by identity in readOne(); its null command matches no type in await().
	 */
	static final Received END = new Received(0, null);
	boolean closed;

	WireClient(int port) throws IOException {
		socket = new Socket("localhost", port);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		Thread reader = new Thread(this::readFrames, "WireClient");
		reader.setDaemon(true);
		reader.start();
	}

	private void readFrames() {
		try {
			while (true) {
				// Lengths are stored minus one, so the short's 0 to 65535 covers bodies of 1 to
				// 65536 bytes.
				int length = in.readUnsignedShort() + 1;
				byte[] body = new byte[length];
				in.readFully(body);
				ByteBuffer message = ByteBuffer.wrap(body);
				int key = message.getInt();
				// Same minus-one rule: a name byte of 10 means 11 chars and 22 bytes, as for
				// "PingCommand".
				int nameLength = (message.get() & 0xff) + 1;
				StringBuilder name = new StringBuilder();
				for (int i = 0; i < nameLength; i++)
					name.append(message.getChar());
				incoming.add(new Received(key, (Command) StreamableUtils.create(
						"com.melnera.sketcher.server.command." + name, message)));
			}
		} catch (Exception e) {
			// End of stream, a bad frame or a closed socket all land here, post END once and end
			// the thread.
			incoming.add(END);
		}
	}

	static WireClient signIn(int port, String name, String password) throws IOException {
		WireClient client = new WireClient(port);
		client.send(new SignInCommand(0, name, password, false));
		return client;
	}

	void send(Command command) throws IOException {
		send(command.getClass().getSimpleName(), command);
	}

	/** Sends the command's payload under the given command name. */
	void send(String name, Command command) throws IOException {
		// 65536 bytes is the largest body the minus-one short length can describe.
		ByteBuffer frame = ByteBuffer.allocate(65536);
		frame.putInt(0);
		frame.put((byte) (name.length() - 1));
		for (char c : name.toCharArray())
			frame.putChar(c);
		command.encode(frame);
		frame.flip();
		// frame.remaining() - 1 follows the same minus-one rule the reader undoes.
		out.writeShort(frame.remaining() - 1);
		out.write(frame.array(), 0, frame.remaining());
		out.flush();
	}

	/** Reads until a received command matches, or fails after five seconds. */
	@SuppressWarnings("unchecked")
	<T extends Command> T await(Class<T> type, Predicate<Received> match) throws Exception {
		// checked restarts at 0 on each call, so any command received so far can match again.
		long deadline = System.currentTimeMillis() + 5000;
		int checked = 0;
		while (System.currentTimeMillis() < deadline) {
			for (; checked < received.size(); checked++) {
				Received r = received.get(checked);
				if (type.isInstance(r.command) && match.test(r))
					return (T) r.command;
			}
			// readOne() waits up to 50 ms; false means the connection ended, and the wait fails at
			// once rather than at the deadline.
			if (!readOne())
				break;
		}
		throw new AssertionError("no " + type.getSimpleName() + " received");
	}

	<T extends Command> T await(Class<T> type) throws Exception {
		return await(type, r -> true);
	}

	/** Reads frames for a while and tells whether one of the type came. */
	boolean receivesWithin(Class<? extends Command> type, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline && readOne())
			;
		// Looks at the whole history, so a match received before this call also counts.
		return received.stream().anyMatch(r -> type.isInstance(r.command));
	}

	private boolean readOne() throws InterruptedException {
		if (closed)
			return false;
		Received r = incoming.poll(50, TimeUnit.MILLISECONDS);
		if (r == END)
			closed = true;
		else if (r != null)
			received.add(r);
		return !closed;
	}

	public void close() throws IOException {
		// Closing the socket makes the reader thread's blocked read fail, which posts END.
		socket.close();
	}
}
