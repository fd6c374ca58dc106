/*
 * On each timer tick, sends this user's cursor to the server at most once per 500 ms. Then, while
 * name tags are on, it moves each other user's tag to that user's cursor, scaled by zoom, and
 * repaints the old and new tag areas.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.CursorCommand;
import com.melnera.sketcher.common.Layer2;
import com.melnera.sketcher.common.StrokePoint;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

final class CursorRefreshListener
implements ActionListener
{
	private SketchCanvas canvas;
	private final ClientConnectionThread thread;

	CursorRefreshListener(SketchCanvas canvas, ClientConnectionThread thread)
	{
		this.canvas=canvas;
		this.thread=thread;
	}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		if(this.thread.getConnection()==null || this.thread.getConnection().getUser()==null)
			return;

		// lastCursorTime is reset right after the send, which limits sends to one per 500 ms
		// however often the timer fires.
		if(this.canvas.lastCursorTime+500<System.currentTimeMillis())
		{
			this.thread.getCommandQueue().offer(new QueuedCommand(0, new CursorCommand(this.canvas.strokes.getPoint(2))));
			this.canvas.lastCursorTime=System.currentTimeMillis();
		}

		// Name labels are updated only while canvas.tagsEnabled is set.
		if(!this.canvas.tagsEnabled)
			return;

		for(Layer2 user:this.thread.getUsers())
		{
			if(user==this.thread.getConnection().getUser())
				continue;

			StrokePoint point=user.getCursor();
			// Cursor coordinates are multiplied by zoom and truncated to int, e.g. x 100 at zoom
			// 1.5 gives 150.
			int targetX=(int)(point.x*this.canvas.zoom);
			int targetY=(int)(point.y*this.canvas.zoom);

			Rectangle bounds=user.getTag();

			// A tag whose position has not changed is skipped, so an idle cursor causes no
			// repaint.
			if(bounds.x==targetX && bounds.y==targetY)
				continue;

			String name=user.getName();
			Graphics2D ga=(Graphics2D)this.canvas.getGraphics();

			// A null Graphics ends the whole pass, and the remaining users' tags wait for a later
			// tick.
			if(ga==null)
				return;

			FontMetrics metrics=ga.getFontMetrics();
			Rectangle2D rect=metrics.getStringBounds(name, ga);
			ga.dispose();

			// The tag is the measured text size plus 4 pixels in width and height.
			Rectangle newBounds=new Rectangle(targetX, targetY, (int)rect.getWidth()+4, (int)rect.getHeight()+4);
			user.setTag(newBounds);

			// Both rectangles are repainted so the old tag is erased and the new one is drawn.
			this.canvas.repaint(bounds);
			this.canvas.repaint(newBounds);
		}
	}
}
