/*
 * Runs the drawing server on one thread: a selector loop accepts sockets, reads length-prefixed
 * frames, builds each command from its name, performs it and queues echoes to other connections,
 * then flushes every connection's send queue. Connections live in connectionMap, and a
 * connection's key there is the source key put on every command it causes. The canvas is loaded or
 * created before the port is bound, marked dirty by commands, saved by a background thread once
 * SAVE_INTERVAL has passed while dirty, and saved again at shutdown if still dirty. run() starts
 * the VoiceServer and shutDown() stops it.
 */
package com.melnera.sketcher.server;

import com.melnera.sketcher.common.BitmapLayer;
import com.melnera.sketcher.common.Canvas;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Log;
import com.melnera.sketcher.common.StreamableUtils;
import com.melnera.sketcher.common.TwoWayHashMap;
import com.melnera.sketcher.server.command.SignOutCommand;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The drawing server: one canvas, kept in a file, shared by every connection on its port.
 * Frames are a short (length - 1), an int source key, a byte (name length - 1), the command's
 * simple class name as chars and the command's payload.
 */
public class Server implements Runnable {
	/**
	 * Prefix joined to the name read from a frame, so 'CursorCommand' becomes
	 * com.melnera.sketcher.server.command.CursorCommand.
	 */
	private static final String COMMAND_PACKAGE = "com.melnera.sketcher.server.command.";
	/**
	 * How often a changed canvas is written to its file, in milliseconds.
	 */
	private static final long SAVE_INTERVAL = 10000;
	
	private Properties settings;
	private AccessController accessController;
	/**
	 * A connection's key here is the source key on the commands it sends; lookups go both ways,
	 * key to connection and connection to key.
	 */
	private TwoWayHashMap<Integer, Connection> connectionMap = new TwoWayHashMap<Integer, Connection>();
	private Canvas canvas;
	private File canvasFile;
	private VoiceServer voiceServer;
	private Selector selector;
	private ServerSocketChannel serverChannel;
	/**
	 * Holds one frame body while it is built, before its length is known; 65536 bytes is the
	 * largest body a 2-byte length prefix can state.
	 */
	private ByteBuffer scratchBuffer = ByteBuffer.allocate(65536 + 2);
	/**
	 * Set by setMergeDirty() and cleared by saveCanvas(); run() and shutDown() save only while it
	 * is set.
	 */
	private volatile boolean mergeDirty;
	/**
	 * Written by stop() from another thread and read by the loop, which checks it again after
	 * every select.
	 */
	private volatile boolean running = true;
	private volatile Thread loopThread;
	private long lastSave;
	private Thread saveThread;
	
	/**
	 * The canvas is loaded before the port is bound, so a canvas file that cannot be read stops
	 * start-up before anything listens. The voice port is the bound port plus 100: port 8000 gives
	 * 8100.
	 */
	public Server(Properties settings) throws IOException {
		this.settings = settings;
		accessController = new SettingsAccessController(settings);
		canvasFile = new File(settings.getProperty("canvas.file", "canvas.dat"));
		canvas = loadCanvas();
		
		int port = Integer.parseInt(settings.getProperty("port", "8000"));
		selector = Selector.open();
		serverChannel = ServerSocketChannel.open();
		serverChannel.bind(new InetSocketAddress(settings.getProperty("host", "0.0.0.0"), port));
		serverChannel.configureBlocking(false);
		serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		voiceServer = new VoiceServer(new InetSocketAddress(settings.getProperty("host", "0.0.0.0"), getPort() + 100));
	}
	
	public static void main(String[] args) throws IOException {
		// Exactly one argument, the settings file path; anything else exits with status 2.
		if (args.length != 1) {
			System.err.println("Usage: Server <settings file>");
			System.exit(2);
		}
		Properties settings = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		settings.load(in);
		in.close();
		
		final Server server = new Server(settings);
		// The hook runs stop(), which waits for the loop to close connections and save the canvas
		// before the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
		Log.info("Sketcher server listening on port " +server.getPort() +".");
		// run() keeps the main thread until stop() ends the loop.
		server.run();
	}
	
	public int getPort() {
		return serverChannel.socket().getLocalPort();
	}
	
	public AccessController getAccessController() {
		return accessController;
	}
	
	public TwoWayHashMap<Integer, Connection> getConnectionMap() {
		return connectionMap;
	}
	
	public Canvas getCanvas() {
		return canvas;
	}
	
	/**
	 * Null when the settings have no motd.
	 */
	public String getMOTD() {
		return settings.getProperty("motd");
	}
	
	public VoiceServer getVoiceServer() {
		return voiceServer;
	}
	
	/**
	 * Marks the canvas changed since it was last saved.
	 * 
	 * @param layer the changed layer, or null
	 */
	public void setMergeDirty(Layer layer) {
		// Only sets the flag; run() saves once SAVE_INTERVAL has passed since the last save, and
		// shutDown() saves at exit.
		mergeDirty = true;
	}
	
	public void run() {
		// Recorded so stop() can tell whether the loop has started and whether it is being called
		// from the loop itself.
		loopThread = Thread.currentThread();
		// stop() may already have run before the loop started; the voice server is then not
		// started.
		if (running)
			voiceServer.start();
		lastSave = System.currentTimeMillis();
		try {
			while (running) {
				// The 20 ms timeout lets queued writes, dead-connection checks and saves happen
				// even when no socket is ready.
				selector.select(20);
				// stop() calls wakeup(), so this check ends the loop without handling the keys of
				// that select.
				if (!running)
					break;
				for (SelectionKey key : selector.selectedKeys()) {
					if (key.isValid() && key.isAcceptable())
						accept();
					else if (key.isValid() && key.isReadable())
						read((Connection) key.attachment());
				}
				// The selector never removes handled keys itself; without this each would be
				// reported again on the next select.
				selector.selectedKeys().clear();
				
				// A copy, since write() can drop a connection and remove it from the map.
				for (Connection conn : new ArrayList<Connection>(connectionMap.values()))
					write(conn);
				// After the writes, so what was queued for a connection this pass has had one
				// chance to be sent before it is closed.
				dropDeadConnections();
				
				// Example: a change made 5 s after the last save is written on the first pass
				// after the 10 s mark; later changes wait for the next interval.
				if (mergeDirty && System.currentTimeMillis() - lastSave >= SAVE_INTERVAL)
					saveCanvas(false);
			}
		} catch (IOException e) {
			// A selector or accept failure ends the loop; shutDown() below still closes everything
			// and saves.
			Log.logThrowable(e);
		}
		shutDown();
	}
	
	/**
	 * Stops the loop and waits until it has closed every connection and saved the canvas.
	 */
	public void stop() {
		running = false;
		// Wakes a select in progress so the loop sees running is false at once rather than after
		// its timeout.
		selector.wakeup();
		Thread loop = loopThread;
		// The loop never started, so nothing else will shut down.
		if (loop == null) {
			shutDown();
		} else if (loop != Thread.currentThread()) {
			// From another thread, such as the shutdown hook, wait until the loop has run
			// shutDown(); called from the loop itself, returning lets the loop end on its own.
			try {
				loop.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	private synchronized void shutDown() {
		// Synchronized and guarded by the open channel, so a second call, from stop() and from
		// run(), does nothing.
		if (!serverChannel.isOpen())
			return;
		try {
			for (Connection conn : connectionMap.values())
				conn.getChannel().close();
			serverChannel.close();
			selector.close();
		} catch (IOException e) {
			Log.logThrowable(e);
		}
		voiceServer.stop();
		// Waits for the save, since this may run in the shutdown hook and the JVM can exit once it
		// returns.
		if (mergeDirty)
			saveCanvas(true);
	}
	
	private void accept() throws IOException {
		SocketChannel channel = serverChannel.accept();
		// A non-blocking accept returns null when no connection is waiting.
		if (channel == null)
			return;
		channel.configureBlocking(false);
		Connection conn = new Connection(channel);
		// Added before its first read, so route() and drop() can find its key.
		connectionMap.put(conn);
		// The connection is attached to its key, so run() gets it back from a ready key.
		channel.register(selector, SelectionKey.OP_READ, conn);
	}
	
	private void read(Connection conn) {
		ByteBuffer in = conn.getInputBuffer();
		try {
			// -1 is end of stream: the peer closed its side.
			if (conn.getChannel().read(in) == -1) {
				drop(conn, "Connection closed");
				return;
			}
		} catch (IOException e) {
			drop(conn, "Connection lost");
			return;
		}
		// From here the buffer is read; compact() at the end turns it back for the next channel
		// read.
		in.flip();
		// Stops at the first frame of a connection given a time of death; the rest of its input is
		// left unread.
		while (in.remaining() >= 2 && !conn.hasTimeOfDeath()) {
			// The prefix stores length minus one and is only peeked: prefix 9 means a 10-byte
			// body, so 12 bytes must be buffered before the frame is taken; a partial frame waits
			// for more input.
			int length = (in.getShort(in.position()) & 0xffff) + 1;
			if (in.remaining() < length + 2)
				break;
			in.getShort();
			// The slice limited to the body keeps a command's decode from reading into the next
			// frame, and a failing frame has already been stepped over.
			ByteBuffer message = in.slice();
			message.limit(length);
			in.position(in.position() + length);
			
			// A command that cannot be read or performed is skipped; the others still are.
			StringBuffer name = new StringBuffer();
			try {
				// The client's source key is not trusted: a command always comes from its
				// connection.
				message.getInt();
				// Also stored minus one: a byte of 12 means a 13-char name such as
				// 'CursorCommand'.
				int nameLength = (message.get() & 0xff) + 1;
				for (int i = 0; i < nameLength; i++)
					name.append(message.getChar());
				// A class that is not a Command fails the cast and, like any exception from
				// create() or perform(), is only logged.
				Command command = (Command) StreamableUtils.create(COMMAND_PACKAGE + name, message);
				route(conn, command, command.perform(this, conn));
			} catch (Exception e) {
				Log.warn("Command " +name +" failed: " +e);
			}
		}
		in.compact();
	}
	
	/**
	 * Echoes a performed command, with the sender's key, where its result bits say.
	 */
	private void route(Connection sender, Command command, int result) {
		// Null when the sender is no longer in the map; nothing is then echoed.
		Integer key = connectionMap.getKeyForValue(sender);
		if (key == null)
			return;
		// The same command object goes into each queue; write() encodes it separately for each
		// connection.
		if ((result & Connection.SEND_SELF) != 0)
			sender.getSendQueue().offer(new CommandEntry(key, command));
		if ((result & Connection.SEND_OTHERS) != 0) {
			for (Connection c : connectionMap.values()) {
				// Only signed-in connections that are not dying get it.
				if (c != sender && c.getUser() != null && !c.hasTimeOfDeath())
					c.getSendQueue().offer(new CommandEntry(key, command));
			}
		}
	}
	
	private void write(Connection conn) {
		ByteBuffer out = conn.getOutputBuffer();
		// A frame too big for the space left stays at the head of the queue, peeked and not taken,
		// and is tried on a later pass after the channel has drained some bytes.
		while (out.remaining() > 9 && !conn.getSendQueue().isEmpty()) {
			CommandEntry entry = conn.getSendQueue().peek();
			scratchBuffer.clear();
			scratchBuffer.putInt(entry.getSourceKey());
			String name = entry.getCommand().getClass().getSimpleName();
			// Name length minus one, as read() expects: 'CursorCommand' is written as 12, then 26
			// bytes of chars.
			scratchBuffer.put((byte) (name.length() - 1));
			for (int i = 0; i < name.length(); i++)
				scratchBuffer.putChar(name.charAt(i));
			entry.getCommand().encode(scratchBuffer);
			scratchBuffer.flip();
			// The 2-byte prefix must fit too; otherwise nothing of this frame is put.
			if (scratchBuffer.remaining() + 2 > out.remaining())
				break;
			// Body length minus one, matching read(): a 40-byte body gets prefix 39.
			out.putShort((short) (scratchBuffer.remaining() - 1));
			out.put(scratchBuffer);
			// Removed only once copied, so a frame that did not fit is kept for the next pass.
			conn.getSendQueue().remove();
		}
		// Switches to draining; the channel may take only part, and compact() keeps the rest at
		// the front for the next pass.
		out.flip();
		try {
			if (out.hasRemaining())
				conn.getChannel().write(out);
		} catch (IOException e) {
			out.clear();
			drop(conn, "Connection lost");
			return;
		}
		out.compact();
	}
	
	private void dropDeadConnections() {
		long now = System.currentTimeMillis();
		// Iterates a copy, since close() removes from the map.
		for (Connection conn : new ArrayList<Connection>(connectionMap.values())) {
			if (conn.isTimeOfDeath()) {
				// Whoever set the time of death has already told the others.
				close(conn);
			} else if (!conn.hasTimeOfDeath() && now - conn.getLastPing() > Connection.MAX_PING) {
				drop(conn, "Ping timeout");
			}
		}
	}
	
	/**
	 * Closes a connection that was lost, and signs its user out for the others.
	 */
	private void drop(Connection conn, String reason) {
		Integer key = connectionMap.getKeyForValue(conn);
		// A connection already removed has already been handled, so dropping it twice does
		// nothing.
		if (key == null)
			return;
		// Only a signed-in user is announced, and only if no time of death was set, since that
		// path has already told the others.
		if (conn.getUser() != null && !conn.hasTimeOfDeath()) {
			Log.info(conn.getUser().getName() +" has signed out (" +reason +").");
			// Unlike route(), every other connection gets the sign-out, signed in or not, with the
			// dropped connection's key as source.
			for (Connection c : connectionMap.values()) {
				if (c != conn)
					c.getSendQueue().offer(new CommandEntry(key, new SignOutCommand(reason)));
			}
		}
		close(conn);
	}
	
	private void close(Connection conn) {
		// The key is read before removal; removeClient() ignores a null key from a connection
		// already gone.
		Integer key = connectionMap.getKeyForValue(conn);
		voiceServer.removeClient(key);
		connectionMap.removeByValue(conn);
		try {
			// Closing the channel also cancels its selection key, so the selector stops reporting
			// it.
			conn.getChannel().close();
		} catch (IOException e) {
			Log.logThrowable(e);
		}
	}
	
	/**
	 * Loads the canvas from its file, or makes a new one with the layers the settings name.
	 */
	@SuppressWarnings("unchecked")
	private Canvas loadCanvas() throws IOException {
		// File layout, as saveCanvas() writes it: int width, int height, the next layer key, then
		// the key-to-layer map.
		if (canvasFile.exists()) {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(canvasFile)));
			try {
				Canvas loaded = new Canvas(in.readInt(), in.readInt());
				Integer nextKey = (Integer) in.readObject();
				// Entries go back under their saved keys, then the saved next key is set so keys
				// handed out later continue from the saved counter.
				for (Map.Entry<Integer, Layer> e : ((Map<Integer, Layer>) in.readObject()).entrySet())
					loaded.getLayers().put(e.getKey(), e.getValue());
				loaded.getLayers().setNextKey(nextKey);
				Log.info("Loaded canvas from " +canvasFile +".");
				return loaded;
			} catch (ClassNotFoundException e) {
				// A stored class that cannot be found is reported as an IOException, which stops
				// the constructor.
				throw new IOException(e);
			} finally {
				in.close();
			}
		}
		// Without a file: 1600 by 1200 unless set, and one bitmap layer per comma-separated name,
		// trimmed; 'Sky, Ground' gives 'Sky' and 'Ground', and no setting gives 'Doodle'.
		Canvas created = new Canvas(Integer.parseInt(settings.getProperty("canvas.width", "1600")),
				Integer.parseInt(settings.getProperty("canvas.height", "1200")));
		for (String name : settings.getProperty("layers", "Doodle").split(","))
			created.getLayers().put(new BitmapLayer(name.trim()));
		return created;
	}
	
	/**
	 * Writes a snapshot of the canvas to its file, in the background unless asked to wait.
	 */
	private void saveCanvas(boolean wait) {
		// Cleared before the copy, so a change made after it marks the canvas dirty again and is
		// saved next time.
		mergeDirty = false;
		lastSave = System.currentTimeMillis();
		final int width = canvas.getWidth(), height = canvas.getHeight();
		// The copy is taken on the calling thread, so the saver writes a fixed map while the loop
		// goes on changing the canvas.
		final TwoWayHashMap<Integer, Layer> snapshot = canvas.getLayers().copy();
		Thread previous = saveThread;
		saveThread = new Thread("CanvasSaver") {
			public void run() {
				try {
					// Each save waits for the one before, so two savers never write the temporary
					// file at once and the newest snapshot lands last.
					if (previous != null)
						previous.join();
					// Written aside and renamed over the file, so an interrupted write leaves the
					// last complete canvas in place.
					File temporary = new File(canvasFile.getPath() + ".tmp");
					ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)));
					out.writeInt(width);
					out.writeInt(height);
					out.writeObject(snapshot.getNextKey());
					out.writeObject(new LinkedHashMap<Integer, Layer>(snapshot));
					out.close();
					// Where a rename cannot replace an existing file, the old one is deleted and
					// the rename tried again.
					if (!temporary.renameTo(canvasFile)) {
						canvasFile.delete();
						temporary.renameTo(canvasFile);
					}
				} catch (Exception e) {
					Log.logThrowable(e);
				}
			}
		};
		saveThread.start();
		// Only shutDown() asks to wait, so the loop never blocks on disk.
		if (wait) {
			try {
				saveThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
