package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Layer2;

import java.awt.AlphaComposite;
import java.nio.ByteBuffer;

/**
 * Moves a w by h region from (sx, sy) to (dx, dy) in a player's phantom layer, lifting it from
 * the current layer first when the phantom layer is empty. Six floats, 24 bytes.
 */
public class MoveCommand implements TargetResolver
{
	//{{{ Variable definitions
	private float sx, sy, dx, dy, w, h;
	//}}}
	
	//{{{ Constructors
	public MoveCommand() { }
	
	public MoveCommand(float sx, float sy, float dx, float dy, float w, float h)
	{
		this.sx = sx; this.sy = sy;
		this.dx = dx; this.dy = dy;
		this.w = w; this.h = h;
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

		Layer layer = player.getLayer();
		if (layer == null)
			return 0;

		Layer phantom = player.getPhantomLayer();
		if (phantom.isEmpty()) {
			phantom.setAlphaRule(AlphaComposite.SRC_OVER);
			phantom.setOpacity(1.0f);
			layer.copyTo(phantom, null, false, sx, sy, dx, dy, w, h);
		} else {
			phantom.copyTo(phantom, layer.getImageObserver(), true, sx, sy, dx, dy, w, h);
			phantom.clean();
		}
		return 2;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		sx = buffer.getFloat(); sy = buffer.getFloat();
		dx = buffer.getFloat(); dy = buffer.getFloat();
		w = buffer.getFloat(); h = buffer.getFloat();
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		buffer.putFloat(sx); buffer.putFloat(sy);
		buffer.putFloat(dx); buffer.putFloat(dy);
		buffer.putFloat(w); buffer.putFloat(h);
	} //}}}
}
