/*
 * Sets the canvas background to a grey whose three channels all equal the slider value, then
 * repaints; for example, 128 gives (128, 128, 128).
 */
package com.melnera.sketcher.client;

import java.awt.Color;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ColorSliderListener implements ChangeListener {
	private MainWindow window;
	private final JSlider slider;
	
	ColorSliderListener(MainWindow window, JSlider slider) {
		this.window = window;
		this.slider = slider;
	}	
	
	@Override
	public final void stateChanged(ChangeEvent event) {
		final int value;
		
		// Ignores intermediate values while the knob is dragged, so only the released value is
		// applied.
		if (!slider.getModel().getValueIsAdjusting()) {
			value = slider.getValue();
			window.canvas.setCanvasBackground(new Color(value, value, value));
			window.canvas.repaint();
		}
	}
}
