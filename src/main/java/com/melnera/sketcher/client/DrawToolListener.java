/*
 * Puts the canvas into the drawing tool's hover state when this tool is picked, then calls
 * MainWindow.refreshToolState.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DrawToolListener implements ActionListener {
	private MainWindow window;
	
	DrawToolListener(MainWindow window) {
		this.window = window;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		window.canvas.setState(ToolState.DRAW_HOVER);
		MainWindow.refreshToolState(window);
	}
}
