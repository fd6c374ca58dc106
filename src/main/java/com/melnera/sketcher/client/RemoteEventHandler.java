/*
 * Routes events from the server, by type code, to the stroke handler of the user the event names.
 * Type 110 adds a point and type 100 finishes the stroke; other types change nothing.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.event.RemoteEvent;
import com.melnera.sketcher.client.event.RemoteEventListener;
import com.melnera.sketcher.common.Layer2;

final class RemoteEventHandler
implements RemoteEventListener
{
	private ClientConnectionThread thread;
	private final Integer ownId;

	RemoteEventHandler(ClientConnectionThread thread,Integer ownId){this.thread=thread;this.ownId=ownId;}
	@Override
	public final void onEvent(RemoteEvent evt)
	{
	    switch(evt.getType())
		{
			case 110:
				StrokeHandler handler=this.thread.frame.getStrokeHandlers().getHandler(evt.getUserId());

				// Events for users without a stroke handler are dropped.
				if(handler!=null)
				{
					// Points carrying this client's own id are added with 0 as the second
					// argument, and those from other users with 12.
					if(evt.getUserId()==this.ownId)
						handler.addPoint(evt.getData(), 0);
					else
						handler.addPoint(evt.getData(), 12);
				}

				break;
			case 100:
				handler=this.thread.frame.getStrokeHandlers().getHandler(evt.getUserId());

				if(handler!=null)
					handler.finish();

				break;
			case 90:
				Layer2 user=this.thread.sessions.get(evt.getUserId());

				if(user==null)
					return;

				break;
		}
	}
}
