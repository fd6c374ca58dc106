/*
 * Closes the dialog it was given when its component is clicked. The other mouse events do nothing.
 */
package com.melnera.sketcher.client;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;

/**
 * Closes the About dialog when its picture is clicked.
 */
final class AboutClickListener implements MouseListener {
	private final JDialog dialog;

	AboutClickListener(AboutListener owner, JDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void mouseClicked(MouseEvent event) {
		// The dialog is hidden and then disposed, which frees its window resources.
		dialog.setVisible(false);
		dialog.dispose();
	}

	@Override public final void mousePressed(MouseEvent event) {}
	@Override public final void mouseReleased(MouseEvent event) {}
	@Override public final void mouseEntered(MouseEvent event) {}
	@Override public final void mouseExited(MouseEvent event) {}
}
