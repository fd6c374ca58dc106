/*
 * Applies the zoom spinner's percentage to the canvas, then shifts both scroll bars so the centre
 * of the visible area stays on the same spot. Nothing happens while the workspace has no document
 * or when the percentage is outside 1 to 800.
 */
package com.melnera.sketcher.client;

import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ZoomChangeListener implements ChangeListener {
	private MainWindow window;
	private final ClientConnectionThread workspace;
	
	ZoomChangeListener(MainWindow window, ClientConnectionThread workspace) {
		this.window = window;
		this.workspace = workspace;
	}
	
	@Override
	public final void stateChanged(ChangeEvent event) {
		if (workspace.getDocument() != null) {
			try {
				final int percentage;
				
				if ((percentage = (Integer)window.zoomSpinner.getValue()) > 0 && percentage <= 800) {
					final JScrollBar horizontalBar;
					
					horizontalBar = window.scrollPane.getHorizontalScrollBar();
		
					final JScrollBar verticalBar;
		
					verticalBar = window.scrollPane.getVerticalScrollBar();
			
					final float verticalStart;
					
					// Positions and extents are kept as fractions of each bar's maximum, so they
					// can be compared after the zoom changes that maximum.
					verticalStart = ((float)verticalBar.getValue()) / ((float)verticalBar.getMaximum());
					
					final float horizontalStart;
					
					horizontalStart = ((float)horizontalBar.getValue()) / ((float)horizontalBar.getMaximum());
					
					final float verticalExtent;
					
					verticalExtent = ((float)verticalBar.getVisibleAmount()) / ((float)verticalBar.getMaximum());
					
					final float horizontalExtent;
					
					horizontalExtent = ((float)horizontalBar.getVisibleAmount()) / ((float)horizontalBar.getMaximum());
					
					window.canvas.setZoom(((float)percentage) / 100.0F);
					window.canvas.repaint();
					
					final float newVerticalExtent;
					
					// Read again after setZoom, taking whatever values the bars report at this
					// point.
					newVerticalExtent = ((float)verticalBar.getVisibleAmount()) / ((float)verticalBar.getMaximum());
					
					final float newHorizontalExtent;
					
					newHorizontalExtent = ((float)horizontalBar.getVisibleAmount()) / ((float)horizontalBar.getMaximum());
					// Shift the scroll position so the view stays centred on the same spot after zooming
					verticalBar.setValue((int)((verticalStart + (1.0F / 2.0F) * (verticalExtent - newVerticalExtent)) * ((float)verticalBar.getMaximum())));
					// For either bar, value 200, extent 400 and maximum 1000 give a start of 0.2
					// and an extent of 0.4. If the bar then reports 400 of 2000 (0.2), the new
					// value is (0.2 + 0.5 × 0.2) × 2000 = 600, which keeps the centre at 0.4.
					horizontalBar.setValue((int)((horizontalStart + (1.0F / 2.0F) * (horizontalExtent - newHorizontalExtent)) * ((float)horizontalBar.getMaximum())));
				}
			} catch(NumberFormatException nfe) {}
		}
	}
}
