package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.AttachmentHolder;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;
import java.util.Deque;

/**
 * Carries no payload, so read and write do nothing.
 */
public class UndoCommand implements TargetResolver
{
	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		// Signed-out? bail out
		if (player == null)
			return 0;

		// Can't undo if locked
		if (player.isViewer())
			return 0;
		
		// Can't undo if nothing to undo
		Deque<AttachmentHolder> pending = player.getUndoDeque();
		if (pending.size() == 0)
			return 0;
			
		// Takes the newest pending entry from the front, where MergeCommand puts it.
		AttachmentHolder holder = pending.removeFirst();
		// A layer that is gone has been collected, and its entry undoes nothing.
		Layer target = holder.getTarget();
		if (target != null)
			target.undo(holder.getAttachment());

		return 2;
	} //}}}

	public final void read(ByteBuffer buffer) { }
	public final void write(ByteBuffer buffer) { }
}
