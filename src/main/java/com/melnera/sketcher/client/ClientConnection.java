/*
 * Holds per-connection state: the socket channel, the user it belongs to, read and write buffers,
 * a queue of outgoing items, and a deadline checked by isExpired.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;

public final class ClientConnection
{
	private SocketChannel channel;
	private Layer2 user;
	private ByteBuffer readBuffer;
	private ByteBuffer writeBuffer;
	/**
	 * Bounded to 0x18000 (98304) entries; offer on a full queue returns false instead of blocking.
	 */
	private ArrayBlockingQueue queue=new ArrayBlockingQueue(0x18000);
	private long deadline;
	private long lastSeen;

	public ClientConnection(){}

	public ClientConnection(SocketChannel channel)
	{
		this.channel=channel;
		// Each buffer holds 0x10002 (65538) bytes. The no-argument constructor leaves both buffers
		// and the channel null.
		this.readBuffer	= ByteBuffer.allocate(0x10002);
		this.writeBuffer = ByteBuffer.allocate(0x10002);
		// Long.MAX_VALUE means no deadline, and isExpired treats it as never expired.
		this.deadline = Long.MAX_VALUE;
	}

	public final void setUser(Layer2 user){this.user = user;}
	public final Layer2 getUser(){return this.user;}
	/**
	 * The argument is not read; the stored channel is set to null.
	 */
	public final void disconnect(SocketChannel channel){this.channel=null;}
	public final SocketChannel getChannel(){return this.channel;}
	public final void setDeadline(long deadline){this.deadline=deadline;}
	public final ByteBuffer getReadBuffer(){return this.readBuffer;}
	public final ByteBuffer getWriteBuffer(){return this.writeBuffer;}
	public final ArrayBlockingQueue getQueue(){return this.queue;}
	/**
	 * A connection counts as expired once the clock reaches the deadline. With the no-argument
	 * constructor the deadline stays 0, so this returns true at once.
	 */
	public final boolean isExpired(){return(this.deadline==Long.MAX_VALUE || System.currentTimeMillis()<this.deadline)?false:true;}
	public final void setLastSeen(long lastSeen){this.lastSeen=lastSeen;}
	public final long getLastSeen(){return this.lastSeen;}
}
