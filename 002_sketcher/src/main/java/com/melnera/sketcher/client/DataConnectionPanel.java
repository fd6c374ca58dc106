package com.melnera.sketcher.client;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The voice controls: voice on or off for this user.
 */
final class DataConnectionPanel
extends JPanel
{
	final JToggleButton voiceToggle = new JToggleButton("Voice");

	DataConnectionPanel(ClientConnectionThread thread)
	{
		super(new GridLayout(0, 1));
		this.voiceToggle.addActionListener(new VoiceToggleListener(thread, this));
		add(this.voiceToggle);
	}

	/**
	 * Puts the panel back to off, once the data connection has closed.
	 */
	final void reset()
	{
		this.voiceToggle.setSelected(false);
	}
}
