/*
 * Pushes the brush slider value into the current user's brush as its flow, then queues a
 * SetBrushCommand carrying that brush on the connection's queue.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetBrushCommand;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class BrushSizeListener implements ChangeListener {
	private MainWindow window;
	private final ClientConnectionThread workspace;
	
	BrushSizeListener(MainWindow window, ClientConnectionThread workspace) {
		this.window = window;
		this.workspace = workspace;
	}
	
	@Override
	public final void stateChanged(ChangeEvent event) {
		// Acts only once the drag has ended, not while window.syncingBrush is set, and only when a
		// user with a brush exists, so the calls below never dereference null.
		if (!window.brushSlider.getModel().getValueIsAdjusting() && !window.syncingBrush && workspace.getConnection().getUser() != null &&
				workspace.getConnection().getUser().getBrush() != null) {
			workspace.getConnection().getUser().getBrush().setFlow(window.brushSlider.getValue());
			workspace.getConnection().getQueue().offer(new QueuedCommand(0, new SetBrushCommand(workspace.getConnection().getUser().getBrush())));
		}
	}
}
