package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.VoiceCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Turns voice on or off for this user through the command queue, which opens or closes the data
 * connection.
 */
final class VoiceToggleListener
implements ActionListener
{
	private final ClientConnectionThread thread;
	private final DataConnectionPanel panel;

	VoiceToggleListener(ClientConnectionThread thread, DataConnectionPanel panel){this.thread=thread;this.panel=panel;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		boolean on=this.panel.voiceToggle.isSelected();

		// Voice needs a signed-in user, and only a change of state is sent.
		if(this.thread.getConnection()==null || this.thread.getConnection().getUser()==null)
		{
			// Undoes the click, so the box never shows voice on without a signed-in user.
			this.panel.voiceToggle.setSelected(false);
			return;
		}

		// Comparing with the actual connection state stops a second open or close being queued
		// when box and connection already agree.
		if(on!=this.thread.isDataConnected())
			this.thread.getCommandQueue().offer(new QueuedCommand(0, new VoiceCommand(on)));
	}
}
