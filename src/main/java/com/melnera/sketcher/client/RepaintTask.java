/*
 * Timer task that saves the thread's settings each time it runs.
 */
package com.melnera.sketcher.client;

import java.util.TimerTask;

final class RepaintTask
extends TimerTask
{
	private ClientConnectionThread thread;

	RepaintTask(ClientConnectionThread thread){this.thread=thread;}
	@Override
	public final void run()
	{
		this.thread.saveSettings();
	}
}
