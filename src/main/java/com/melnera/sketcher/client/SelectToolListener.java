/*
 * Switches the canvas to the selection tool's hover state when this tool is picked, then calls
 * MainWindow.refreshToolState.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SelectToolListener implements ActionListener {
	private MainWindow window;
	
	SelectToolListener(MainWindow window) {
		this.window = window;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		window.canvas.setState(ToolState.SELECT_HOVER);
		MainWindow.refreshToolState(window);
	}
}
