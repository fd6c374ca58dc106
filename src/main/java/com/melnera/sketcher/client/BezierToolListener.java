/*
 * Switches the canvas to the Bézier hover state when this tool is picked, then calls
 * MainWindow.refreshToolState for the window.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BezierToolListener implements ActionListener {
	private MainWindow window;
	
	BezierToolListener(MainWindow window) {
		this.window = window;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		window.canvas.setState(ToolState.BEZIER_HOVER);
		MainWindow.refreshToolState(window);
	}
}
