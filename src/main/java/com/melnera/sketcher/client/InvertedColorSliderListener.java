/*
 * Builds a colour from the cyan, magenta and yellow sliders, shows it in the preview on every
 * change, and once a drag ends sends it and moves the RGB and HSB sliders to match.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetColorCommand;
import com.melnera.sketcher.common.ColorUtils;

import java.awt.Color;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class InvertedColorSliderListener
implements ChangeListener
{
	private MainWindow window;
	private final ClientConnectionThread thread;

	InvertedColorSliderListener(MainWindow window, ClientConnectionThread thread){this.window=window;this.thread=thread;}
	@Override
	public final void stateChanged(ChangeEvent evt)
	{
		if(this.window.updatingColors)
			return;

		// Each channel is 255 minus its slider, e.g. cyan at 200 gives 55 as the first channel and
		// magenta at 0 gives 255 as the second; the mask keeps 24 bits.
		int vv=ColorUtils.rgb(0xFF-this.window.cyanSlider.getValue(), 0xFF-this.window.magentaSlider.getValue(), 0xFF-this.window.yellowSlider.getValue())&0xFFFFFF;

		if(!((JSlider)evt.getSource()).getModel().getValueIsAdjusting())
		{
			this.thread.getCommandQueue().offer(new QueuedCommand(0, new SetColorCommand(vv)));
			this.window.setRgbSliders(vv);
			this.window.setHsbSliders(vv);
		}

		this.window.cmyPreview.setBackground(new Color(vv));
	}
}
