/*
 * Sets StrokeSmoother's segment length to the slider value divided by 10, e.g. 25 gives 2.5, once
 * the slider is released.
 */
package com.melnera.sketcher.client;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SliderScaleListener
implements ChangeListener
{
	private final JSlider slider;

	SliderScaleListener(MainWindow window,JSlider slider)
	{
		this.slider=slider;
	}

	@Override
	public final void stateChanged(ChangeEvent evt)
	{
		if(this.slider.getModel().getValueIsAdjusting())
			return;

		StrokeSmoother.setSegmentLength(this.slider.getValue()/10.f);
	}
}
