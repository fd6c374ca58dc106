/*
 * Switches the canvas to the oval tool's hover state when this tool is picked, then calls
 * MainWindow.refreshToolState.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OvalToolListener implements ActionListener {
	private MainWindow window;
	
	OvalToolListener(MainWindow window) {
		this.window = window;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		window.canvas.setState(ToolState.OVAL_HOVER);
		MainWindow.refreshToolState(window);
	}
}
