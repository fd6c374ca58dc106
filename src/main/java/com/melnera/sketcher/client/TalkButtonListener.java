package com.melnera.sketcher.client;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Records while the talk button is held, when voice is on, and ends the talk on release.
 */
final class TalkButtonListener
implements ChangeListener
{
	private final ClientConnectionThread thread;
	private final JButton button;
	private TalkThread talk;

	TalkButtonListener(ClientConnectionThread thread, JButton button){this.thread=thread;this.button=button;}
	@Override
	public final void stateChanged(ChangeEvent evt)
	{
		boolean pressed=this.button.getModel().isPressed();

		// The model fires on every change, such as arming and rollover. The null check starts one
		// talk per press, and none without a data connection.
		if(pressed && this.talk==null && this.thread.getDataConnection()!=null)
		{
			this.talk=new TalkThread(this.thread.getDataConnection());
			this.talk.start();
		}
		else if(!pressed && this.talk!=null)
		{
			this.talk.finish();
			// Clearing the field lets the next press start a new talk thread.
			this.talk=null;
		}
	}
}
