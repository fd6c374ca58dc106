/*
 * Hides the upload dialog when Cancel is pressed, which lets the modal setVisible call in
 * UploadDialogListener return.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class UploadCancelListener implements ActionListener {
	private final JDialog dialog;
	
	UploadCancelListener(UploadDialogListener owner, JDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		dialog.setVisible(false);
	}
}
