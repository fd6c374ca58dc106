package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;

/**
 * One encoded tile of a document layer, or of the sender's phantom layer. Wire layout: 4-byte
 * layer id, one phantom byte, then the tile bytes up to the end of the message.
 */
public class LayerDataCommand implements TargetResolver
{
	//{{{ Variable definitions
	private Integer layerId;
	private boolean phantom;
	private byte[] data;
	//}}}
	
	//{{{ Constructors
	public LayerDataCommand() { }
	
	public LayerDataCommand(Integer layerId, boolean phantom, byte[] data)
	{
		this.layerId = layerId;
		this.phantom = phantom;
		this.data = data;
	} //}}}

	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		Layer target;
		// With the phantom flag set, the sender's phantom layer is used and layerId is not
		// consulted.
		if (phantom)
			target = (player == null) ? null : player.getPhantomLayer();
		else
			target = (client.getDocument() == null) ? null : client.getDocument().getLayers().get(layerId);

		// Unknown layer or player? bail out
		if (target == null)
			return 0;

		target.decode(data);
		// Returns 0 even after a tile has been decoded.
		return 0;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		layerId = Integer.valueOf(buffer.getInt());
		// Any nonzero byte means phantom. write() sends 0xFF or 0x00.
		phantom = (buffer.get() != 0 ? true : false);
		// Every remaining byte belongs to the tile, so nothing may follow it in the message.
		data = new byte[buffer.remaining()];
		buffer.get(data);
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		buffer.putInt(layerId.intValue());
		buffer.put((byte)(phantom ? 0xFF : 0x00));
		buffer.put(data);
	} //}}}
}
