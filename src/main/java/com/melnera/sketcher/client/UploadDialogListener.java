/*
 * Builds and shows a modal upload form for the current canvas selection that cannot be resized.
 * The top holds a format choice and a title field, the middle a description area, and the bottom a
 * progress bar, a mature-content checkbox and the Upload and Cancel buttons. Upload is handled by
 * UploadButtonListener, which receives every widget, the selection and the workspace; Cancel only
 * hides the dialog. With no selection an error is shown and nothing is built.
 */
package com.melnera.sketcher.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

final class UploadDialogListener implements ActionListener {
	final MainWindow window;
	private final ClientConnectionThread workspace;
	
	UploadDialogListener(MainWindow window, ClientConnectionThread workspace) {
		this.window = window;
		this.workspace = workspace;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		final Rectangle selection;
		
		if ((selection = window.canvas.getSelection()) == null) {
			JOptionPane.showMessageDialog(window, "Cannot upload empty selection!", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		final JDialog dialog;
		
		dialog = new JDialog();
		dialog.setTitle("Upload Selection to paint-portal.example");
		dialog.setResizable(false);
		dialog.setModal(true);
		
		final Container contentPane;
		
		contentPane = dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		final JPanel primaryPanel;
		
		primaryPanel = new JPanel();
		// The empty border is 8 on the top and sides but 0 below, so the description area sits
		// directly under its label.
		primaryPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		primaryPanel.setLayout(new BoxLayout(primaryPanel, BoxLayout.Y_AXIS));
		primaryPanel.add(new JLabel("Format:"));
		
		final JPanel radioPanel;
		
		radioPanel = new JPanel();
		radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.X_AXIS));
		
		final ButtonGroup formatGroup;
		
		// The ButtonGroup makes the two format buttons mutually exclusive, and JPEG is preselected
		// so a format is chosen from the start.
		formatGroup = new ButtonGroup();
		
		final JRadioButton jpegSelection;
		
		jpegSelection = new JRadioButton("JPEG (realism, paintings, soft shading)");
		jpegSelection.setSelected(true);
		formatGroup.add(jpegSelection);
		radioPanel.add(jpegSelection);
		radioPanel.add(Box.createRigidArea(new Dimension(8, 0)));
		
		final JRadioButton pngSelection;
		
		pngSelection = new JRadioButton("PNG (cartoons, drawings, hard shading)");
		formatGroup.add(pngSelection);
		radioPanel.add(pngSelection);
		primaryPanel.add(radioPanel);
		// LEFT_ALIGNMENT left-aligns the rows in the vertical BoxLayout. Rows with mixed alignments
		// would be shifted sideways.
		radioPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		primaryPanel.add(new JLabel("Title:"));
		
		final JTextField nameField;
		
		primaryPanel.add(nameField = new JTextField());
		nameField.setAlignmentX(Component.LEFT_ALIGNMENT);
		primaryPanel.add(Box.createRigidArea(new Dimension(0, 8)));
		primaryPanel.add(new JLabel("Description:"));
		contentPane.add(primaryPanel, BorderLayout.NORTH);
		// The 8-pixel rigid areas on WEST and EAST act as side margins for the description area,
		// which in CENTER takes all the space the other regions leave.
		contentPane.add(Box.createRigidArea(new Dimension(8, 0)), BorderLayout.WEST);
		
		final JTextArea descriptionArea;
		
		contentPane.add(descriptionArea = new JTextArea(), BorderLayout.CENTER);
		contentPane.add(Box.createRigidArea(new Dimension(8, 0)), BorderLayout.EAST);
		
		final JPanel bottomPanel;
		
		bottomPanel = new JPanel();
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
		
		final JProgressBar progressBar;
		
		bottomPanel.add(progressBar = new JProgressBar());
		bottomPanel.add(Box.createRigidArea(new Dimension(8, 0)));
		
		final JCheckBox ratingBox;
		
		bottomPanel.add(ratingBox = new JCheckBox("Mature Content"));
		bottomPanel.add(Box.createRigidArea(new Dimension(8, 0)));
		
		final JButton cancelButton;
		
		cancelButton = new JButton("Cancel");
		// The cancel button is created before the upload listener because that listener takes it
		// as an argument. It is added to the panel after Upload, so Upload comes first in the row.
		cancelButton.addActionListener(new UploadCancelListener(this, dialog));
		
		final JButton uploadButton;
		
		uploadButton = new JButton("Upload");
		// The listener also receives uploadButton itself, which is already assigned on the
		// previous line.
		uploadButton.addActionListener(new UploadButtonListener(this, nameField, dialog, descriptionArea, uploadButton, jpegSelection, pngSelection, ratingBox, selection, progressBar, workspace, cancelButton));
		bottomPanel.add(uploadButton);
		bottomPanel.add(cancelButton);
		contentPane.add(bottomPanel, BorderLayout.SOUTH);
		// With a preferred size set, pack makes the dialog 512×512 rather than its content's
		// natural size, and setResizable(false) keeps it at that size.
		dialog.setPreferredSize(new Dimension(512, 512));
		dialog.pack();
		
		final Dimension screen;
		
		screen = Toolkit.getDefaultToolkit().getScreenSize();
		// On a 1920×1080 screen the 512×512 dialog is placed at (704, 284).
		dialog.setLocation((screen.width - dialog.getWidth()) / 2, (screen.height - dialog.getHeight()) / 2);
		// Blocks here, because the dialog is modal, until something such as the Cancel button
		// hides it.
		dialog.setVisible(true);
	}
}
