/*
 * Enters the scroll-hover state, unless a mouse button is down or a scroll state is already
 * active.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;

final class ScrollHoverAction
extends AbstractAction
{
	private SketchCanvas canvas;

	ScrollHoverAction(SketchCanvas canvas){this.canvas=canvas;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		if(this.canvas.pressedButton!=MouseEvent.NOBUTTON || this.canvas.getState()==ToolState.SCROLL_PRESS || this.canvas.getState()==ToolState.SCROLL_HOVER)
			return;

		// The state is set only when pushState returns true, which pairs it with the popState in
		// ScrollStopAction.
		if(this.canvas.pushState())
			this.canvas.setState(ToolState.SCROLL_HOVER);
	}
}
