package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.AttachmentHolder;
import com.melnera.sketcher.common.Canvas;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Layer2;

import java.awt.image.ImageObserver;
import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * Removes a layer of the document, named by its 4-byte id.
 */
public class DeleteLayerCommand implements TargetResolver
{
	//{{{ Variable definitions
	private Integer layerId;
	//}}}
	
	//{{{ Constructors
	public DeleteLayerCommand() { }
	
	public DeleteLayerCommand(Integer layerId)
	{
		this.layerId = layerId;
	} //}}}

	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		// No document? bail out
		Canvas canvas = client.getDocument();
		if (canvas == null)
			return 0;

		// An unknown id, such as a layer already removed, is ignored, so a repeated delete does
		// nothing.
		Layer layer = canvas.getLayers().remove(layerId);
		if (layer == null)
			return 0;

		// Nobody stays on the removed layer, and no pending undo entry points into it, as on
		// the server: its players have no layer until they pick another
		for (Layer2 session : client.getSessions().values()) {
			// Compared by identity, against the very layer object just removed.
			if (session.getLayer() == layer)
				session.setLayer(null);
			// Entries are dropped through the iterator, so the deque is not changed behind the
			// running loop.
			for (Iterator<AttachmentHolder> i = session.getUndoDeque().iterator(); i.hasNext();)
				if (i.next().getTarget() == layer)
					i.remove();
		}

		// The removed layer's pixels leave the view
		canvas.imageUpdate(null, ImageObserver.ALLBITS, 0, 0, 0, 0);
		// Lets the window drop the removed layer from what it shows.
		client.getFrame().refresh();
		return 0;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		layerId = Integer.valueOf(buffer.getInt());
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		buffer.putInt(layerId.intValue());
	} //}}}
}
