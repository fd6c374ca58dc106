/*
 * Switches the canvas to the line tool's hover state when this tool is picked, then calls
 * MainWindow.refreshToolState.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LineToolListener implements ActionListener {
	private MainWindow window;
	
	LineToolListener(MainWindow window) {
		this.window = window;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		window.canvas.setState(ToolState.LINE_HOVER);
		MainWindow.refreshToolState(window);
	}
}
