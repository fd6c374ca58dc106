/*
 * Opens a modal about dialog that cannot be resized. It shows one image loaded from the classpath
 * relative to this class, centres the dialog on the screen and blocks until the dialog is hidden.
 * Clicks on the image go to AboutClickListener, which receives this listener and the dialog.
 */
package com.melnera.sketcher.client;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

final class AboutListener implements ActionListener {
	AboutListener(MainWindow window) {}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		final JDialog dialog;
		
		dialog = new JDialog();
		dialog.setTitle("About Sketcher\u2122");
		dialog.setResizable(false);
		dialog.setModal(true);
		
		final Container pane;
		
		pane = dialog.getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		
		final JLabel mascot;
		
		mascot = new JLabel(new ImageIcon(getClass().getResource("images/about.png")));
		mascot.addMouseListener(new AboutClickListener(this, dialog));
		pane.add(mascot);
		dialog.pack();
		
		final Dimension screen;
		
		screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog by halving the spare space on each axis: a 400×300 dialog on a
		// 1920×1080 screen lands at (760, 390).
		dialog.setLocation((screen.width - dialog.getWidth()) / 2, (screen.height - dialog.getHeight()) / 2);
		
		dialog.setVisible(true);
	}
}
