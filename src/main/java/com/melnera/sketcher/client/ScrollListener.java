/*
 * Moves the canvas overlay as the view scrolls. It also turns interpolation off while a scroll bar
 * is being dragged, then restores it and repaints once the drag ends.
 */
package com.melnera.sketcher.client;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

final class ScrollListener implements AdjustmentListener {
	private MainWindow window;
	
	ScrollListener(MainWindow window) {
		this.window = window;
	}
	
	@Override
	public final void adjustmentValueChanged(AdjustmentEvent event) {
		final boolean valueIsAdjusting;
		
		// For the overlay below, a horizontal scroll value of 100 and a viewport width of 1000
		// give x = 100 + 1000 − 18 − 460 = 622.
		valueIsAdjusting = event.getValueIsAdjusting();
		// Keep the overlay pinned near the top right corner of the visible area
		window.canvas.setOverlayPosition(window.scrollPane.getHorizontalScrollBar().getValue() + window.scrollPane.getViewport().getWidth() - 18 - 460, window.scrollPane.getVerticalScrollBar().getValue() + 10);
		
		// Runs only when interpolation is enabled in the window; otherwise the canvas setting is
		// left as it is.
		if (window.interpolate) {
			if (valueIsAdjusting) {
				window.canvas.setInterpolate(false);
				
				return;
			}
			
			window.canvas.setInterpolate(true);
			window.canvas.repaint();
		}
	}
}
