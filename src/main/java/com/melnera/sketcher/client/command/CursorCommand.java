package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer2;
import com.melnera.sketcher.common.StrokePoint;

import java.nio.ByteBuffer;

/**
 * Moves a player's cursor, where its next line starts. The payload is one StrokePoint.
 */
public class CursorCommand implements TargetResolver
{
	//{{{ Variable definitions
	private StrokePoint point;
	//}}}
	
	//{{{ Constructors
	public CursorCommand() { }
	
	public CursorCommand(StrokePoint point)
	{
		this.point = point;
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

		player.setCursor(point);
		return 2;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		// A new point for each read, so every command has its own point.
		point = new StrokePoint();
		point.read(buffer);
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		// Needs point to be set, by the constructor or by read.
		point.write(buffer);
	} //}}}
}
