package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.AttachmentHolder;
import com.melnera.sketcher.common.DeltaMap;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;

/**
 * Queues an empty undo entry aimed at one layer. The layer id is sent as one 4-byte int.
 */
public class UndoEntryCommand implements TargetResolver
{
	//{{{ Variable definitions
	private Integer layerId;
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

		// Look up the layer
		Layer target = client.getDocument().getLayers().get(layerId);

		// Couldn't find? bail out
		if (target == null)
			return 0;
		
		// Create an empty entry in the pending queue. The UndoDataCommand
		// will fill this entry later.
		AttachmentHolder holder = new AttachmentHolder();
		// Reached only for a known layer. An unknown id queues nothing, so later data goes into
		// the previous last entry.
		holder.setTarget(target);
		holder.setAttachment(new DeltaMap());
		// Appended at the back, where UndoDataCommand fills it and UndoCommand takes from the
		// front.
		player.getUndoDeque().addLast(holder);
		
		return 0;
	} //}}}

	//{{{ read() method 
	public final void read(ByteBuffer buffer)
	{
		layerId = Integer.valueOf(buffer.getInt());
	}
	//}}}
	
	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		buffer.putInt(layerId.intValue());
	}
	//}}}
}
