/*
 * Starts uploading the selected canvas area when the dialog's Upload button is pressed. Every
 * dialog widget, the selection and the workspace are handed to a new UploadThread, so the upload
 * work runs off the Swing event thread while the modal dialog keeps handling events.
 */
package com.melnera.sketcher.client;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

final class UploadButtonListener implements ActionListener {
	final UploadDialogListener owner;
	private final JTextField nameField;
	private final JDialog dialog;
	private final JTextArea descriptionArea;
	private final JButton uploadButton;
	private final JRadioButton jpegSelection;
	private final JRadioButton pngSelection;
	private final JCheckBox ratingBox;
	private final Rectangle selection;
	private final JProgressBar progressBar;
	private final ClientConnectionThread workspace;
	private final JButton cancelButton;
	
	UploadButtonListener(UploadDialogListener owner, JTextField nameField, JDialog dialog, JTextArea descriptionArea, JButton uploadButton, JRadioButton jpegSelection, JRadioButton pngSelection, JCheckBox ratingBox, Rectangle selection, JProgressBar progressBar, ClientConnectionThread workspace, JButton cancelButton) {
		this.owner = owner;
		this.nameField = nameField;
		this.dialog = dialog;
		this.descriptionArea = descriptionArea;
		this.uploadButton = uploadButton;
		this.jpegSelection = jpegSelection;
		this.pngSelection = pngSelection;
		this.ratingBox = ratingBox;
		this.selection = selection;
		this.progressBar = progressBar;
		this.workspace = workspace;
		this.cancelButton = cancelButton;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		// No reference to the thread is kept after it starts, so nothing here waits for it or
		// stops it.
		final Thread uploadThread;
		
		(uploadThread = new UploadThread(this, "SaveThread", nameField, dialog, descriptionArea, uploadButton, jpegSelection, pngSelection, ratingBox, selection, progressBar, workspace, cancelButton)).setPriority(Thread.MIN_PRIORITY);
		// Each click creates and starts a separate thread named "SaveThread" at the lowest thread
		// priority.
		uploadThread.start();
	}
}
