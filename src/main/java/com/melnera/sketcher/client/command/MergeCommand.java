package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.AttachmentHolder;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;
import java.util.Deque;

/**
 * Folds a player's phantom layer into its current layer and keeps the undo data as the newest
 * pending entry. Carries no payload.
 */
public class MergeCommand implements TargetResolver
{
	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		// Signed-out? bail out
		if (player == null)
			return 0;

		// Player locked? bail out
		if (player.isViewer())
			return 0;

		Layer layer = player.getLayer();
		// Nothing to merge, or nowhere to merge it? The server skips it as well.
		if (layer == null || player.getPhantomLayer().isEmpty())
			return 0;

		AttachmentHolder holder = new AttachmentHolder();
		holder.setTarget(layer);
		holder.setAttachment(layer.merge(player.getPhantomLayer()));

		// Newest first, at most 10 entries, as the server keeps them and replays them
		Deque<AttachmentHolder> pending = player.getUndoDeque();
		pending.addFirst(holder);
		while (pending.size() > 10)
			pending.removeLast();

		return 2;
	} //}}}

	public final void read(ByteBuffer buffer) { }
	public final void write(ByteBuffer buffer) { }
}
