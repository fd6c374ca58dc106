package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;

/**
 * A chat line or action. Wire layout: one action byte, then the text as 2-byte chars up to the
 * end of the message.
 */
public class SayCommand implements TargetResolver
{
	//{{{ Variable definitions
	private String text;
	private boolean action;
	//}}}
	
	//{{{ Constructors
	public SayCommand() { }
	
	public SayCommand(String text, boolean action)
	{
		this.text = text;
		this.action = action;
	} //}}}

	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		// Lines from signed-out players are dropped
		if (player == null)
			return 0;
		
		// An action's text starts with its own space, as ChatInputListener sends it
		if (action)
			client.getFrame().printLine("* " + player.getName() + text);
		else
			client.getFrame().printLine("<" + player.getName() + "> " + text);
		return 0;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		action = (buffer.get() != 0 ? true : false);
		StringBuffer textBuffer = new StringBuffer();
		while (buffer.remaining() >= 2)
			textBuffer.append(buffer.getChar());
		text = textBuffer.toString();
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		buffer.put((byte)(action ? 0xFF : 0x00));
		for (int index = 0; index < text.length(); index++)
			buffer.putChar(text.charAt(index));
	} //}}}
}
