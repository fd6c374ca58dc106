package com.melnera.sketcher.client;

import com.melnera.sketcher.common.Layer2;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Copies the session users into an array stored as thread.users whenever the sessions change.
 */
final class UserListSnapshotListener
implements ChangeListener
{
	private ClientConnectionThread thread;

	UserListSnapshotListener(ClientConnectionThread thread){this.thread=thread;}
	@Override
	public final void stateChanged(ChangeEvent evt)
	{
		// A zero-length array argument makes toArray return a new array sized to the map.
		thread.users=thread.sessions.values().toArray(new Layer2[0]);
	}
}
