package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;

/**
 * A notice from the server, shown in the chat. The text fills the message as 2-byte chars.
 */
public class ServerMessageCommand implements TargetResolver
{
	//{{{ Variable definitions
	private String text;
	//}}}
	
	//{{{ Constructors
	public ServerMessageCommand() { }
	
	public ServerMessageCommand(String text)
	{
		this.text = text;
	} //}}}

	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		client.getFrame().showMessage(text);
		return 0;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		StringBuffer textBuffer = new StringBuffer();
		while (buffer.remaining() >= 2)
			textBuffer.append(buffer.getChar());
		text = textBuffer.toString();
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		for (int index = 0; index < text.length(); index++)
			buffer.putChar(text.charAt(index));
	} //}}}
}
