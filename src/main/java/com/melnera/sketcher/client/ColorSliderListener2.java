/*
 * Builds a colour from the red, green and blue sliders and shows it in the preview on every
 * change. Once a drag ends, it sends the colour to the server and moves the CMY and HSB sliders to
 * match.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetColorCommand;
import com.melnera.sketcher.common.ColorUtils;

import java.awt.Color;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ColorSliderListener2
implements ChangeListener
{
	private MainWindow window;
	private final ClientConnectionThread thread;

	ColorSliderListener2(MainWindow window, ClientConnectionThread thread){this.window=window;this.thread=thread;}
	@Override
	public final void stateChanged(ChangeEvent evt)
	{
		if(this.window.updatingColors)
			return;
		
		// The mask keeps only the low 24 RGB bits and drops any alpha byte.
		int vv=ColorUtils.rgb(this.window.redSlider.getValue(),this.window.greenSlider.getValue(),this.window.blueSlider.getValue())&0xFFFFFF;

		// Only the slider that fired is checked, so one command goes out per released drag, not
		// one per step.
		if(!((JSlider)evt.getSource()).getModel().getValueIsAdjusting())
		{
			this.thread.getCommandQueue().offer(new QueuedCommand(0, new SetColorCommand(vv)));
			this.window.setCmySliders(vv);
			this.window.setHsbSliders(vv);
		}
		this.window.rgbPreview.setBackground(new Color(vv));
	}
}
