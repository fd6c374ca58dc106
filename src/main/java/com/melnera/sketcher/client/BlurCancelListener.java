/*
 * Closes the blur dialog without queuing anything, after handing keyboard focus back to the
 * canvas. Hiding the modal dialog lets BlurButtonListener's setVisible call return.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class BlurCancelListener implements ActionListener {
	private BlurButtonListener owner;
	private final JDialog dialog;
	
	BlurCancelListener(BlurButtonListener owner, JDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		owner.window.canvas.requestFocusInWindow();
		dialog.setVisible(false);
	}
}
