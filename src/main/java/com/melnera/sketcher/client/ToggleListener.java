/*
 * Copies the interpolation checkbox into window.interpolate, which ScrollListener reads, and
 * applies it to the canvas at once with a repaint.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleListener implements ActionListener {
	private MainWindow window;
	
	ToggleListener(MainWindow window) {
		this.window = window;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		window.interpolate = window.interpolateBox.isSelected();
		window.canvas.setInterpolate(window.interpolate);
		window.canvas.repaint();
	}
}
