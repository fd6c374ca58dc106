/*
 * Holds per-client server state: the socket channel, the user, fixed input and output buffers, a
 * bounded queue of outgoing commands, and timing for disconnection and pings. A time of death of
 * Long.MAX_VALUE means none is scheduled.
 */
package com.melnera.sketcher.server;

import com.melnera.sketcher.common.User;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;

public class Connection {
	// whom to send results back to
	public static final int SEND_NONE = 0;
	public static final int SEND_SELF = 1;
	public static final int SEND_OTHERS = 2;
	public static final int SEND_ALL = SEND_SELF | SEND_OTHERS;
	
	/**
	 * Five minutes in milliseconds (300000).
	 */
	public static final long MAX_PING = 1000*60*5;
	
	private SocketChannel channel;
	private User user;
	private ByteBuffer inputBuffer;
	private ByteBuffer outputBuffer;
	/**
	 * Bounded at 98304 entries; adds to a full queue block or fail depending on the method used.
	 */
	private ArrayBlockingQueue<CommandEntry> sendQueue = new ArrayBlockingQueue<CommandEntry>(65536+65536/2);

	// time (in ms) at which we should get rid of this client if not already done
	private long timeOfDeath;
	// time of last ping
	private long lastPing;
	
	/**
	 * Leaves the channel and buffers null and timeOfDeath at 0, so hasTimeOfDeath and
	 * isTimeOfDeath report true until it is set.
	 */
	public Connection() {
		
	}
	
	public Connection(SocketChannel socketChannel) throws IOException {
		this.channel = socketChannel;
		inputBuffer = ByteBuffer.allocate(65536+2);
		outputBuffer = ByteBuffer.allocate(65536+2);
		timeOfDeath = Long.MAX_VALUE;
		lastPing = System.currentTimeMillis();
	}
	
	public void setUser(User user) {
		this.user = user;
	}
	
	public User getUser() {
		return user;
	}
	
	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}
	
	public SocketChannel getChannel() {
		return channel;
	}
	
	public ByteBuffer getInputBuffer() {
		return inputBuffer;
	}
	
	public ByteBuffer getOutputBuffer() {
		return outputBuffer;
	}
	
	public ArrayBlockingQueue<CommandEntry> getSendQueue() {
		return sendQueue;
	}
	
	public void setTimeOfDeath(long timeOfDeath) {
		this.timeOfDeath = timeOfDeath;
		// Scheduling a death discards every command still waiting to be sent.
		sendQueue.clear();
	}
	
	public boolean hasTimeOfDeath() {
		if (timeOfDeath == Long.MAX_VALUE) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean isTimeOfDeath() {
		if (timeOfDeath == Long.MAX_VALUE) {
			return false;
		}
		// For example, timeOfDeath set to now + 1000 makes this true one second later.
		return (System.currentTimeMillis() >= timeOfDeath);
	}
	
	public void setLastPing(long lastPing) {
		this.lastPing = lastPing;
	}
	
	public long getLastPing() {
		return lastPing;
	}
}
