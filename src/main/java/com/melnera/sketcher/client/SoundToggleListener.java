package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Turns the client's sounds on or off to match the checkbox.
 */
final class SoundToggleListener
implements ActionListener
{
	private final ClientConnectionThread thread;
	private final JCheckBox checkBox;

	SoundToggleListener(ClientConnectionThread thread, JCheckBox checkBox){this.thread=thread;this.checkBox=checkBox;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		// The checkbox is read when the event fires, so sound follows the state the box shows
		// after the click.
		this.thread.setSoundEnabled(this.checkBox.isSelected());
	}
}
