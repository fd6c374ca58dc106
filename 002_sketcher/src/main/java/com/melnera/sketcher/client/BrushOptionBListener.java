package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetBrushCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Applies the smooth checkbox to the user's brush mask and sends the whole mask to the server.
 */
final class BrushOptionBListener
implements ActionListener
{
	private MainWindow window;
	private final ClientConnectionThread thread;

	BrushOptionBListener(MainWindow window, ClientConnectionThread thread){this.window=window;this.thread=thread;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		// Ignored while window.updatingControls is set, or when there is no user or no mask yet.
		if(!this.window.updatingControls && this.thread.getConnection().getUser()!=null && this.thread.getConnection().getUser().getMask()!=null)
		{
			this.thread.getConnection().getUser().getMask().setPressureToRadius(this.window.pressureToRadiusCheckBox.isSelected());
			this.thread.getConnection().getQueue().offer(new QueuedCommand(0, new SetBrushCommand(this.thread.getConnection().getUser().getMask())));
		}
	}
}
