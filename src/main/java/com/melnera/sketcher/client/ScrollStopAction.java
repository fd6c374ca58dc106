/*
 * Leaves either scroll state by popping back to the saved state; in any other state it does
 * nothing.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ScrollStopAction
extends AbstractAction
{
	private SketchCanvas canvas;

	ScrollStopAction(SketchCanvas canvas){this.canvas=canvas;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		if(this.canvas.getState()==ToolState.SCROLL_PRESS || this.canvas.getState()==ToolState.SCROLL_HOVER)
			this.canvas.popState();
	}
}
