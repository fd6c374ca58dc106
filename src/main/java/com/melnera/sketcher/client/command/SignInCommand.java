package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.MainWindow;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;

/**
 * Wire layout: 4-byte player id, one visibility byte, one byte holding the name length minus one,
 * the name as 2-byte chars, then the password as 2-byte chars up to the end of the buffer.
 */
public class SignInCommand implements TargetResolver 
{
	//{{{ Variable definitions
	private Integer playerId;
	private String playerName;
	private String password;
	private boolean viewer;
	//}}}
	
	//{{{ Constructors
	public SignInCommand() { }
	
	// The player name is written with a one-byte length field,
	// so it must be between 1 and 256 chars long.
	public SignInCommand(Integer playerId, String playerName, String password, boolean viewer)
	{
		this.playerId = playerId;
		this.playerName = playerName;
		this.password = password;
		this.viewer = // we never ask to join as a viewer.
				false;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer) 
	{
		playerId = Integer.valueOf(buffer.getInt());
		viewer = (buffer.get() != 0 ? true : false);
		// The stored byte is the length minus one, so 0x00 reads as 1 char and 0xFF reads as 256.
		int nameLength = (buffer.get() & 0x00FF) + 1;
	
		StringBuffer nameBuffer = new StringBuffer();
		for (int index = 0; index < nameLength; index++)
			nameBuffer.append(buffer.getChar());
		
		playerName = nameBuffer.toString();
		StringBuffer passwordBuffer = new StringBuffer();
		
		// The password has no length field and takes every remaining whole char, so it must stay
		// the last field. An odd trailing byte is left unread.
		while (buffer.remaining() >= 2) {
			passwordBuffer.append(buffer.getChar());
		}
		
		password = passwordBuffer.toString();
	} //}}}
		
	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		buffer.putInt(
			playerId.intValue());
		buffer.put((byte)(viewer ? 0xFF : 0x00));
		// Outside 1..256 the cast wraps. An empty name stores 0xFF and reads back as 256 chars.
		buffer.put((byte)(playerName.length() - 1));
		
		for (int index = 0; index < playerName.length(); index++)
			buffer.putChar(playerName.charAt(index));			
		
		for (int index = 0; index < password.length(); index++)
			buffer.putChar(password.charAt(index));
	} //}}}
	
	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 defaultLayer)
	{
		// Add the player to the list
		Layer2 player = new Layer2(playerName);
		player.setViewer(viewer);
		client.getSessions().put(playerId, player);
		
		// If no player is selected, select the new one
		if (client.getConnection().getUser() == null) {
			client.getConnection().setUser(player);
			// and press the first tool button
			client.getFrame().getToolButtons()[0].doClick();
		}
		
		// The document observes the phantom layer so that this player's drawing reaches the canvas
		// observers.
		player.getPhantomLayer().addImageObserver(client.getDocument());
		
		client.getFrame().showMessage(player.getName() + " has signed in");
							
		if (client.isSoundEnabled())
			MainWindow.signInSound.play();

		return 0; 
	} //}}}
}
