package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.AttachmentHolder;
import com.melnera.sketcher.common.DeltaMap;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;
import java.util.Deque;

/**
 * The payload is the rest of the message. It is decoded into the DeltaMap of the newest pending
 * entry, the one queued by the preceding UndoEntryCommand.
 */
public class UndoDataCommand implements TargetResolver 
{
	//{{{ Variable definitions
	private byte[] data;
	//}}}
	
	//{{{ read() method
	public final void read(ByteBuffer buffer) 
	{
		// Takes every remaining byte, so nothing may follow it in the message.
		this.data = new byte[buffer.remaining()];
		buffer.get(this.data);
	} //}}}
	
	//{{{ write() method
	public final void write(ByteBuffer buffer) 
	{
		buffer.put(data);
	} //}}}
	
	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		// Don't do anything if we were signed out
		if (player == null)
			return 0;

		// If player is locked, just return
		if (player.isViewer())
			return 0;
		
		// Nothing pending? bail out
		Deque<AttachmentHolder> pending = player.getUndoDeque();
		if (pending.size() == 0)
			return 0;

		// Fills the last entry, so the data must arrive after its UndoEntryCommand and before
		// another entry is queued. Each call adds one tile.
		DeltaMap deltas = (DeltaMap)pending.getLast().getAttachment();
		deltas.decode(data);		
		return 0;
	} //}}}
}
