package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;

/**
 * Keep-alive sent to the server; the payload is the 8-byte time it was made.
 */
public class PingCommand implements TargetResolver
{
	//{{{ Variable definitions
	private long timestamp;
	//}}}
	
	//{{{ Constructors
	public PingCommand()
	{
		timestamp = System.currentTimeMillis();
	}
	
	public PingCommand(long timestamp)
	{
		this.timestamp = timestamp;
	} //}}}

	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		return 0;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		timestamp = buffer.getLong();
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		buffer.putLong(timestamp);
	} //}}}
}
