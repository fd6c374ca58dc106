package com.melnera.sketcher.server;

import com.melnera.sketcher.common.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The voice room. A client's data connection sends its connection key first, then events: int
 * user key, int type, int length and that many bytes. Only keys added by a VoiceCommand are
 * admitted, and each event is relayed to every admitted client with the sender's key.
 */
public class VoiceServer implements Runnable {
	/**
	 * How long a data connection may wait for its key to be added before it is closed.
	 */
	private static final long ADMISSION_WAIT = 2000;
	
	private InetSocketAddress address;
	private ServerSocket serverSocket;
	/**
	 * keys holds admitted keys; sockets and outputs hold only keys whose data connection has
	 * arrived. The maps are concurrent because each client runs on its own thread.
	 */
	private Set<Integer> keys = ConcurrentHashMap.newKeySet();
	private Map<Integer, Socket> sockets = new ConcurrentHashMap<Integer, Socket>();
	private Map<Integer, DataOutputStream> outputs = new ConcurrentHashMap<Integer, DataOutputStream>();
	
	public VoiceServer(InetSocketAddress address) {
		this.address = address;
	}
	
	public void start() {
		try {
			serverSocket = new ServerSocket();
			// Lets the port be bound again while an earlier socket on it still lingers.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(address);
		} catch (IOException e) {
			Log.error("Voice is off: cannot listen on " +address +": " +e.getMessage());
			return;
		}
		Thread thread = new Thread(this, "VoiceServer");
		thread.setDaemon(true);
		thread.start();
	}
	
	public void stop() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			Log.logThrowable(e);
		}
		for (Integer key : sockets.keySet())
			removeClient(key);
	}
	
	public void addClient(Integer key) {
		keys.add(key);
	}
	
	/**
	 * A null key comes from serve when the connection closed before it sent a key.
	 */
	public void removeClient(Integer key) {
		if (key == null)
			return;
		keys.remove(key);
		outputs.remove(key);
		Socket socket = sockets.remove(key);
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
	
	public void run() {
		// accept throws once stop closes the socket, and the loop then ends.
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread thread = new Thread("VoiceClient") {
					public void run() {
						serve(socket);
					}
				};
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// Closed by stop().
			}
		}
	}
	
	private void serve(Socket socket) {
		Integer key = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			key = in.readInt();
			// The key may be added by a VoiceCommand shortly after the connection arrives, so it
			// is polled every 20 ms for up to ADMISSION_WAIT.
			long deadline = System.currentTimeMillis() + ADMISSION_WAIT;
			while (!keys.contains(key) && System.currentTimeMillis() < deadline)
				Thread.sleep(20);
			if (!keys.contains(key))
				return;
			sockets.put(key, socket);
			outputs.put(key, new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
			
			while (true) {
				// The user key a client writes is replaced by its own.
				in.readInt();
				int type = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				relay(key, type, data);
			}
		} catch (IOException e) {
			// The client went away or was removed.
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// A later connection with the same key may have replaced this socket in sockets; only
			// the current owner removes the key.
			if (key != null && sockets.get(key) == socket)
				removeClient(key);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
	
	private void relay(Integer senderKey, int type, byte[] data) {
		for (Map.Entry<Integer, DataOutputStream> e : outputs.entrySet()) {
			DataOutputStream out = e.getValue();
			try {
				// Client threads relay at the same time; locking the stream keeps each event's
				// four fields together.
				synchronized (out) {
					out.writeInt(senderKey);
					out.writeInt(type);
					out.writeInt(data.length);
					out.write(data);
					out.flush();
				}
			} catch (IOException ex) {
				// A receiver that cannot be written to is dropped, and the loop goes on to the
				// others.
				removeClient(e.getKey());
			}
		}
	}
}
