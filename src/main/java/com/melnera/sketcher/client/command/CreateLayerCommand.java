package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer2;
import com.melnera.sketcher.common.TileLayer;

import java.nio.ByteBuffer;

/**
 * A new layer of the document. Wire layout: 4-byte layer id, 4-byte layer type, then the name as
 * 2-byte chars up to the end of the message. The server gives the layer its id.
 */
public class CreateLayerCommand implements TargetResolver
{
	//{{{ Variable definitions
	private Integer layerId;
	private int type;
	private String name;
	//}}}
	
	//{{{ Constructors
	public CreateLayerCommand() { }
	
	public CreateLayerCommand(Integer layerId, int type, String name)
	{
		this.layerId = layerId;
		this.type = type;
		this.name = name;
	} //}}}

	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		// No document? bail out
		if (client.getDocument() == null)
			return 0;

		// A layer already stored under this id is replaced.
		client.getDocument().getLayers().put(layerId, new TileLayer(name));
		client.getFrame().refresh();
		return 0;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		layerId = Integer.valueOf(buffer.getInt());
		type = buffer.getInt();
		StringBuffer nameBuffer = new StringBuffer();
		// The name has no length prefix, so it must come last; an odd trailing byte is left
		// unread.
		while (buffer.remaining() >= 2)
			nameBuffer.append(buffer.getChar());
		name = nameBuffer.toString();
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		buffer.putInt(layerId.intValue());
		buffer.putInt(type);
		// Two bytes per char: a 4-char name makes a 16-byte message with the id and type.
		for (int index = 0; index < name.length(); index++)
			buffer.putChar(name.charAt(index));
	} //}}}
}
