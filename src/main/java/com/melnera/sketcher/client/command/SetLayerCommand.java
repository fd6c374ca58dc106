package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Canvas;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;

/**
 * Moves a signed-in player's phantom layer onto another layer of the current document. The target
 * is named by a layer id sent as one 4-byte int.
 */
public class SetLayerCommand implements TargetResolver
{
	//{{{ Variable definitions
	private Integer layerId;
	//}}}
	
	//{{{ SetLayerCommand constructor
	public SetLayerCommand()
	{
	}
	//}}}

	//{{{ SetLayerCommand constructor
	public SetLayerCommand(Integer layerId)
	{
		this.layerId = layerId;
	}
	//}}}

	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		// Signed-out? bail out
		if (player == null)
			return 0;

		// Player locked? bail out
		if (player.isViewer())
			return 0;

		// No document? bail out
		Canvas canvas = client.getDocument();
		if (canvas == null)
			return 0;
		
		// Look up the layer
		Layer layer = canvas.getLayers().get(layerId);

		// Couldn't find? bail out
		if (layer == null)
			return 0;

		// If the player is already on this layer, return early so the frame is not refreshed for
		// nothing.
		if (player.getLayer() == layer)
			return 0;

		// Transfer phantom layer ownership to new layer
		player.setLayer(layer);

		// Only a change to the active player repaints the frame.
		if (player == client.getConnection().getUser()) {
			client.getFrame().refresh();
		}
		
		return 2;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		// Reads exactly four bytes, matching write().
		layerId = Integer.valueOf(buffer.getInt());
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		buffer.putInt(layerId.intValue());
	} //}}}
}
