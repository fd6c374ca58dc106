package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.BrushSettings;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Layer2;
import com.melnera.sketcher.common.StrokePoint;

import java.awt.AlphaComposite;
import java.nio.ByteBuffer;

/**
 * Draws a line from a player's cursor to the point into its phantom layer, with the player's
 * colour and brush. The payload is one StrokePoint.
 */
public class LineCommand implements TargetResolver
{
	//{{{ Variable definitions
	private StrokePoint point;
	//}}}
	
	//{{{ Constructors
	public LineCommand() { }
	
	public LineCommand(StrokePoint point)
	{
		this.point = point;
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
		BrushSettings brush = player.getBrush();
		if (layer == null || brush == null)
			return 0;

		Layer phantom = player.getPhantomLayer();
		// A new stroke takes the brush's opacity and compositing, as BrushPressureListener sets
		// them.
		if (phantom.isEmpty()) {
			// The sign of the brush alpha picks the rule and its magnitude gives the opacity. For
			// example, -255 gives opacity 1.0 with DST_OUT, and 128 gives about 0.50 with
			// SRC_OVER.
			phantom.setOpacity(Math.abs(brush.getAlpha()) / 255f);
			// Clipping wins over the sign. SRC_ATOP only paints where the layer below already has
			// alpha.
			if (brush.isClipped())
				phantom.setAlphaRule(AlphaComposite.SRC_ATOP);
			else if (brush.getAlpha() >= 0)
				phantom.setAlphaRule(AlphaComposite.SRC_OVER);
			else
				phantom.setAlphaRule(AlphaComposite.DST_OUT);
		}
		// The cursor is read before the line is drawn and replaced only afterwards, so each line
		// continues from the previous one.
		StrokePoint next = phantom.line(player.getCursor(), point, player.getColor(), brush, layer);
		// The last daub is where the next line starts; null means nothing was daubed.
		if (next != null)
			player.setCursor(next);
		// Returns 2 even when the line daubed nothing.
		return 2;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		// A new point on every read, so a point already stored as a cursor is never overwritten.
		point = new StrokePoint();
		point.read(buffer);
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		point.write(buffer);
	} //}}}
}
