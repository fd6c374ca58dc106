package com.melnera.sketcher.client;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The voice controls: voice on or off for this user, and a button to hold while talking.
 */
final class DataConnectionPanel
extends JPanel
{
	final JToggleButton voiceToggle = new JToggleButton("Voice on");
	final JButton talkButton = new JButton("Hold to talk");

	/**
	 * The panel is one column, with the toggle above the talk button.
	 */
	DataConnectionPanel(ClientConnectionThread thread)
	{
		super(new GridLayout(0, 1));
		this.voiceToggle.addActionListener(new VoiceToggleListener(thread, this));
		// Listens to the button model, not to clicks, so both press and release are seen.
		this.talkButton.getModel().addChangeListener(new TalkButtonListener(thread, this.talkButton));
		add(this.voiceToggle);
		add(this.talkButton);
	}

	/**
	 * Puts the panel back to off, once the data connection has closed.
	 */
	final void reset()
	{
		// setSelected fires no action event, so nothing is sent back to the connection.
		this.voiceToggle.setSelected(false);
	}
}
