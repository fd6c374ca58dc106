package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetBrushCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Applies the pressure to size checkbox to the user's brush and sends the whole brush to the server.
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
		// Ignored while window.updatingControls is set, or when there is no user or no brush yet.
		if(!this.window.updatingControls && this.thread.getConnection().getUser()!=null && this.thread.getConnection().getUser().getBrush()!=null)
		{
			this.thread.getConnection().getUser().getBrush().setPressureToRadius(this.window.pressureToRadiusCheckBox.isSelected());
			this.thread.getConnection().getQueue().offer(new QueuedCommand(0, new SetBrushCommand(this.thread.getConnection().getUser().getBrush())));
		}
	}
}
