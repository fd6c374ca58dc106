package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetBrushCommand;
import com.melnera.sketcher.common.BrushSettings;
import com.melnera.sketcher.common.Layer;

import java.awt.AlphaComposite;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Applies the clipped checkbox to the brush and updates the phantom layer to match before
 * sending the brush.
 */
final class BrushPressureListener
implements ActionListener
{
	private MainWindow window;
	private final ClientConnectionThread thread;

	BrushPressureListener(MainWindow window, ClientConnectionThread thread){this.window=window;this.thread=thread;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		// Ignored while window.updatingControls is set, or when there is no user or no brush yet.
		if(!this.window.updatingControls && this.thread.getConnection().getUser()!=null && this.thread.getConnection().getUser().getBrush()!=null)
		{
			BrushSettings brush=this.thread.getConnection().getUser().getBrush();
			brush.setClipped(this.window.clippedCheckBox.isSelected());
			Layer phantomLayer=this.thread.getConnection().getUser().getPhantomLayer();

			// the phantom layer's mode follows the clipping option and the sign of the brush alpha
			if(this.window.clippedCheckBox.isSelected())
				phantomLayer.setAlphaRule(AlphaComposite.SRC_ATOP);
			else if(brush.getAlpha()>=0)
				phantomLayer.setAlphaRule(AlphaComposite.SRC_OVER);
			else
				phantomLayer.setAlphaRule(AlphaComposite.DST_OUT);

			// The brush is sent after the phantom layer is updated, so the local layer already
			// matches the new setting.
			this.thread.getConnection().getQueue().offer(new QueuedCommand(0, new SetBrushCommand(this.thread.getConnection().getUser().getBrush())));
		}
	}
}
