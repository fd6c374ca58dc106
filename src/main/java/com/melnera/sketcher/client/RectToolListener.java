/*
 * Switches the canvas to the rectangle tool's hover state when this tool is picked, then calls
 * MainWindow.refreshToolState.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RectToolListener implements ActionListener {
	private MainWindow window;
	
	RectToolListener(MainWindow window) {
		this.window = window;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		window.canvas.setState(ToolState.RECT_HOVER);
		MainWindow.refreshToolState(window);
	}
}
