package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;

/**
 * A player's drawing colour as one 4-byte RGB int.
 */
public class SetColorCommand implements TargetResolver
{
	//{{{ Variable definitions
	private int color;
	//}}}
	
	//{{{ Constructors
	public SetColorCommand() { }
	
	public SetColorCommand(int color)
	{
		this.color = color;
	} //}}}

	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		// Signed-out? bail out
		if (player == null)
			return 0;

		// Player locked? bail out
		if (player.isViewer())
			return 0;

		player.setColor(color);
		return 2;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		color = buffer.getInt();
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		buffer.putInt(color);
	} //}}}
}
