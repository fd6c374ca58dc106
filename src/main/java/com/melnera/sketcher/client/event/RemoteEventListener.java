package com.melnera.sketcher.client.event;

/**
 * Receives the events that arrive on the data connection.
 */
public interface RemoteEventListener
{
	/**
	 * Each call gets one event; its type tells a sound chunk from the end of a talk.
	 */
	public void onEvent(RemoteEvent event);
}
