/*
 * Queues an automatic contrast correction of the current canvas selection, followed by a merge, on
 * the workspace's command queue. Without a selection it shows an error and queues nothing.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.FilterCommand;
import com.melnera.sketcher.client.command.MergeCommand;
import com.melnera.sketcher.common.filter.AutoContrastFilter;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class AutoContrastListener implements ActionListener {
	private MainWindow window;
	private final ClientConnectionThread workspace;
	
	AutoContrastListener(MainWindow window, ClientConnectionThread workspace) {
		this.window = window;
		this.workspace = workspace;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		final Rectangle selection;
		
		// getSelection returns null when nothing is selected, and this check keeps a filter from
		// being built without bounds.
		if ((selection = window.canvas.getSelection()) == null) {
			JOptionPane.showMessageDialog(window, "You must select an area before you can correct its contrast!", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		workspace.getCommandQueue().offer(new QueuedCommand(0, new FilterCommand(new AutoContrastFilter(), selection.x, selection.y, selection.width, selection.height, 0.05f, 0.05f, 0.05f)));
		// The merge is offered right after the filter, so one click puts both commands on the
		// queue in that order.
		workspace.getCommandQueue().offer(new QueuedCommand(0, new MergeCommand()));
	}
}
