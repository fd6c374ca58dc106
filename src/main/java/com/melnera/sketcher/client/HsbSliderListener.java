/*
 * Builds a colour from the hue, saturation and brightness sliders and shows it in the preview on
 * every change. Once a drag ends, it sends the colour and moves the RGB and CMY sliders to match.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetColorCommand;

import java.awt.Color;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class HsbSliderListener
implements ChangeListener
{
	private MainWindow window;
	private final ClientConnectionThread thread;

	HsbSliderListener(MainWindow window, ClientConnectionThread thread){this.window=window;this.thread=thread;}
	@Override
	public final void stateChanged(ChangeEvent evt)
	{
		if(this.window.updatingColors)
			return;

		// Slider values are divided by 256 to get fractions, e.g. 128 gives 0.5. HSBtoRGB sets the
		// alpha byte to 255, and the mask strips it.
		int vv=Color.HSBtoRGB(this.window.hueSlider.getValue()/256.f, this.window.saturationSlider.getValue()/256.f, this.window.brightnessSlider.getValue()/256.f)&0xFFFFFF;

		// Only the firing slider's adjusting flag is checked, so one command goes out per released
		// drag.
		if(!((JSlider)evt.getSource()).getModel().getValueIsAdjusting())
		{
			this.thread.getCommandQueue().offer(new QueuedCommand(0, new SetColorCommand(vv)));
			this.window.setRgbSliders(vv);
			this.window.setCmySliders(vv);
		}
		this.window.hsbPreview.setBackground(new Color(vv));
	}
}
