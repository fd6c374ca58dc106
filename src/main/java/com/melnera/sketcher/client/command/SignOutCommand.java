/*
 * Handles a sign-out notice: resolve() drops the player from the client's session map, announces
 * the reason in the frame and plays the sign-out sound when sound is on. The reason travels as raw
 * UTF-16 chars with no length field, so read() takes everything left in the buffer.
 */
package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.MainWindow;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;

public class SignOutCommand implements TargetResolver {
    
	//{{{ Variable definitions
	private String reason;
	//}}}
	
	//{{{ SignOutCommand constructor
	public SignOutCommand()
	{
		// An empty reason writes zero bytes.
		reason = new String();
	} //}}}

	//{{{ Constructors
	public SignOutCommand(String reason)
	{
		this.reason = reason;
	} //}}}

	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		client.getSessions().removeByValue(player);
			
		if (player != null)
			client.getFrame().showMessage(player.getName()
				+ " has disconnected (" + reason + ")");
							
		if (client.isSoundEnabled())
			MainWindow.signOutSound.play();
		
		return 0;
	} //}}}

	//{{{ read() method 
	public final void read(ByteBuffer buffer) {
		StringBuffer reasonBuffer = new StringBuffer();
		
		// Two bytes per char; an odd trailing byte stays unread.
		while (buffer.remaining() >= 2) {
			reasonBuffer.append(buffer.getChar());
		}
		
		reason = reasonBuffer.toString();
	}
	//}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer) {
		for (int i = 0; i < reason.length(); i++)
			buffer.putChar(reason.charAt(i));
	}
	//}}}
}
