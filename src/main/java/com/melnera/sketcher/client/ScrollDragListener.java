package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollPane;

/**
 * On each tick of the drag timer scrolls the view by the distance the hand tool moved on screen,
 * and stops the timer once the hand tool is released.
 */
final class ScrollDragListener
implements ActionListener
{
	private SketchCanvas canvas;

	ScrollDragListener(SketchCanvas canvas){this.canvas=canvas;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		JScrollPane pane=this.canvas.workspace.getFrame().getScrollPane();
		BoundedRangeModel sliderX=pane.getHorizontalScrollBar().getModel();
		BoundedRangeModel sliderY=pane.getVerticalScrollBar().getModel();

		// Any other state ends the drag. The timer stops itself, and both scroll bars leave the
		// adjusting mode set on press.
		if(this.canvas.getState()!=ToolState.SCROLL_PRESS)
		{
			((javax.swing.Timer)evt.getSource()).stop();
			sliderX.setValueIsAdjusting(false);
			sliderY.setValueIsAdjusting(false);
			return;
		}

		// The view moves against the hand, so the picture follows the pointer.
		float dx=this.canvas.screenPoint.x-this.canvas.anchorX;
		float dy=this.canvas.screenPoint.y-this.canvas.anchorY;
		sliderX.setValue(sliderX.getValue()-Math.round(dx));
		sliderY.setValue(sliderY.getValue()-Math.round(dy));
		// The anchor moves to the point just used, so each tick scrolls only by the motion since
		// the last tick.
		this.canvas.anchorX=this.canvas.screenPoint.x;
		this.canvas.anchorY=this.canvas.screenPoint.y;
	}
}
