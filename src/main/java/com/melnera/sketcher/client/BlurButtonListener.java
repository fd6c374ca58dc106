/*
 * Opens a modal dialog for blurring the current canvas selection, with a size spinner and OK and
 * Cancel buttons whose listeners do the work. The selection is captured here, when the dialog
 * opens, and handed to BlurOkListener along with the spinner model. Both button listeners reach
 * the main window through the package-private window field. Without a selection an error is shown
 * and no dialog opens.
 */
package com.melnera.sketcher.client;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

final class BlurButtonListener implements ActionListener {
	final MainWindow window;
	private final ClientConnectionThread workspace;
	
	BlurButtonListener(MainWindow window, ClientConnectionThread workspace) {
		this.window = window;
		this.workspace = workspace;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		final Rectangle selection;
		
		if ((selection = window.canvas.getSelection()) == null) {
			JOptionPane.showMessageDialog(window, "You must select an area before you can blur anything!", "Error", JOptionPane.ERROR_MESSAGE); return;
		}
		
		final JDialog dialog;
		
		dialog = new JDialog();
		dialog.setTitle("Blur");
		dialog.setModal(true);
		
		final Container pane;
		
		pane = dialog.getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
		pane.add(new JLabel("Size: "));
		
		final SpinnerNumberModel radiusModel;
		
		// Default 5.0, range 0.5 to 50.0 in steps of 0.5. The double arguments make the model hold
		// Double values, which BlurOkListener casts to.
		radiusModel = new SpinnerNumberModel(5.0, 0.5, 50.0, 0.5);
		pane.add(new JSpinner(radiusModel));

		final JButton okButton;
		
		okButton = new JButton("OK");
		okButton.addActionListener(new BlurOkListener(this, dialog, workspace, selection, radiusModel));
		pane.add(okButton);

		final JButton cancelButton;

		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new BlurCancelListener(this, dialog));
		pane.add(cancelButton);
		
		dialog.pack();
		
		final Dimension screen;
		
		screen = Toolkit.getDefaultToolkit().getScreenSize();
		dialog.setLocation((screen.width - dialog.getWidth()) / 2, (screen.height - dialog.getHeight()) / 2);
		
		// The dialog is modal, so this call blocks until OK or Cancel hides it.
		dialog.setVisible(true);
	}
}
