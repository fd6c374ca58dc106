/*
 * Carries server text to one client; perform is a no-op returning SEND_NONE.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

public class ServerMessageCommand implements Command {
	String text;
		
	public ServerMessageCommand() {
	}
	
	public ServerMessageCommand(String text) {
		this.text = text;
	}

	public int perform(Server server, Connection conn) {
		return Connection.SEND_NONE;
	}

	/**
	 * There is no length prefix: the text runs to the end of the buffer at two bytes per char, so
	 * "OK" is 4 bytes and a trailing odd byte is ignored.
	 */
	public void decode(ByteBuffer in) {
		StringBuffer textBuffer = new StringBuffer();
		while (in.remaining() >= 2)
			textBuffer.append(in.getChar());
		text = textBuffer.toString();
	}

	public void encode(ByteBuffer out) {
		for (int i = 0; i < text.length(); i++)
			out.putChar(text.charAt(i));
	}

}
