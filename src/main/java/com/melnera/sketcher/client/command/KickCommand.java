package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;

/**
 * Asks the server to sign a player out. Wire layout: the 4-byte player id, then the reason as
 * 2-byte chars up to the end of the message. The server answers with a SignOutCommand.
 */
public class KickCommand implements TargetResolver
{
	//{{{ Variable definitions
	private Integer playerId;
	private String reason;
	//}}}
	
	//{{{ Constructors
	public KickCommand() { }
	
	public KickCommand(Integer playerId, String reason)
	{
		this.playerId = playerId;
		this.reason = reason;
	} //}}}

	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		// The client does nothing with a kick. The sign-out arrives as a separate SignOutCommand.
		return 0;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		playerId = Integer.valueOf(buffer.getInt());
		StringBuffer reasonBuffer = new StringBuffer();
		// The reason takes every remaining whole char, so it must stay the last field. An odd
		// trailing byte is left unread.
		while (buffer.remaining() >= 2)
			reasonBuffer.append(buffer.getChar());
		reason = reasonBuffer.toString();
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		// playerId is unboxed here, so it must be set before writing.
		buffer.putInt(playerId.intValue());
		for (int index = 0; index < reason.length(); index++)
			buffer.putChar(reason.charAt(index));
	} //}}}
}
