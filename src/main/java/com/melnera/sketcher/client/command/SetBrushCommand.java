package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.BrushSettings;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;

/**
 * A player's brush, in the layout of BrushSettings.write().
 */
public class SetBrushCommand implements TargetResolver
{
	//{{{ Variable definitions
	private BrushSettings brush;
	//}}}
	
	//{{{ Constructors
	public SetBrushCommand() { }
	
	public SetBrushCommand(BrushSettings brush)
	{
		this.brush = brush;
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

		player.setBrush(brush);
		return 2;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		// A fresh brush each time, so a player's earlier brush is never changed
		brush = new BrushSettings();
		brush.read(buffer);
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		brush.write(buffer);
	} //}}}
}
