package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

/**
 * Asks for a file and saves the canvas, or the selection, to it as PNG or PSD on a SaveThread.
 */
final class SaveListener
implements ActionListener
{
	private MainWindow window;
	private final boolean selectionOnly;

	SaveListener(MainWindow window, boolean selectionOnly){this.window=window;this.selectionOnly=selectionOnly;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		// Nothing to save before the canvas has come.
		if(this.window.workspace.getDocument()==null)
			return;

		JFileChooser chooser=new JFileChooser();
		chooser.setDialogTitle(this.selectionOnly?"Save selection (.png)":"Save canvas (.png or .psd)");

		if(chooser.showSaveDialog(this.window)!=JFileChooser.APPROVE_OPTION)
			return;

		// The save runs on its own thread, so the event thread is not held while writing. The
		// chooser goes along because the PSD branch reads its selected file.
		new SaveThread(this.window, "SaveThread", this.selectionOnly, chooser.getSelectedFile(), chooser).start();
	}
}
