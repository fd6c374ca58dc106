/*
 * Applies the blur chosen in the dialog. It hides the dialog, gives focus back to the canvas, then
 * queues a blur filter over the captured selection followed by a merge.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.FilterCommand;
import com.melnera.sketcher.client.command.MergeCommand;
import com.melnera.sketcher.common.filter.BlurFilter;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.SpinnerNumberModel;

final class BlurOkListener implements ActionListener {
	private BlurButtonListener owner;
	private final JDialog dialog;
	private final ClientConnectionThread workspace;
	private final Rectangle selection;
	private final SpinnerNumberModel radiusModel;
	
	BlurOkListener(BlurButtonListener owner, JDialog dialog, ClientConnectionThread workspace, Rectangle selection, SpinnerNumberModel radiusModel) {
		this.owner = owner;
		this.dialog = dialog;
		this.workspace = workspace;
		this.selection = selection;
		this.radiusModel = radiusModel;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		dialog.setVisible(false);
		owner.window.canvas.requestFocusInWindow();
		// The spinner value is the blur size and goes in as the first float, so 7.5 becomes 7.5f.
		// The two float arguments after it are 0.
		workspace.getCommandQueue().offer(new QueuedCommand(0, new FilterCommand(new BlurFilter(), selection.x, selection.y, selection.width, selection.height,
				((Double)radiusModel.getValue()).floatValue(), 0, 0)));
		// Offered directly after the filter, in the same order as the contrast correction.
		workspace.getCommandQueue().offer(new QueuedCommand(0, new MergeCommand()));
	}
}
