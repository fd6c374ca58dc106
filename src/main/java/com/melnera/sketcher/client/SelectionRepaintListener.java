/*
 * On each timer tick, repaints the selection outline and advances its dash phase, so the dashes
 * are drawn shifted on each repaint.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.common.Layer2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SelectionRepaintListener
implements ActionListener
{
	private SketchCanvas canvas;
	private final ClientConnectionThread thread;

	SelectionRepaintListener(SketchCanvas canvas, ClientConnectionThread thread)
	{
		this.canvas=canvas;
		this.thread=thread;
	}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		ClientConnection connection=this.thread.getConnection();

		if(connection==null)
			return;

		Layer2 user=connection.getUser();

		if(user==null)
			return;

		if(this.canvas.selection==null)
			return;

		// The rectangle is scaled by zoom and padded 1 pixel on every side, e.g. x 10 and width 20
		// at zoom 2 give x 19 and width 42.
		this.canvas.repaint(Math.round(this.canvas.selection.x*this.canvas.zoom)-1, Math.round(this.canvas.selection.y*this.canvas.zoom)-1,
				Math.round(this.canvas.selection.width*this.canvas.zoom)+2, Math.round(this.canvas.selection.height*this.canvas.zoom)+2);

		this.canvas.dashPhase++;
	}
}
