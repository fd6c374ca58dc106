/*
 * Relays a chat line after checking the sender: viewers and messages refused by the access
 * controller get a private server notice instead, and accepted text is logged and returned as
 * SEND_ALL. On the wire a flag byte is followed by the text as two-byte chars up to the buffer's
 * end, so "hi" as an action is 5 bytes: 0xff, then four char bytes.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.Log;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.AccessController;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.CommandEntry;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

public class SayCommand implements Command {
	boolean isAction;
	String text;
	
	public SayCommand() {
	}
	
	public SayCommand(String text, boolean isAction) {
		this.isAction = isAction;
		this.text = text;
	}

	/**
	 * Returns SEND_ALL for accepted chat, SEND_NONE when the message is refused or the sender is not
	 * signed in.
	 */
	public int perform(Server server, Connection conn) {
		User user = conn.getUser();
		if (user == null) { return Connection.SEND_NONE; }
		
		if (user.isViewer()) {
			conn.getSendQueue().offer(new CommandEntry(0, new ServerMessageCommand("Chat is not permitted in viewer mode. Please sign in to participate.")));
			return Connection.SEND_NONE;
		}
		
		AccessController ac = server.getAccessController();
		// With no access controller configured, every message is allowed.
		if ((ac != null) && (!ac.isMessageAllowed(server, conn.getUser(), text))) {
			conn.getSendQueue().offer(new CommandEntry(0, new ServerMessageCommand("You are not allowed to say that.")));
			return Connection.SEND_NONE;
		}
		
		if (isAction)
			Log.info("* " +conn.getUser().getName() +text);
		else
			Log.info("<" +conn.getUser().getName() +"> " +text);
		return Connection.SEND_ALL;
	}

	public void decode(ByteBuffer in) {
		// Any nonzero byte counts as an action, though encode writes only 0xff or 0x00.
		isAction = in.get() != 0;
		StringBuffer textBuffer = new StringBuffer();
		while (in.remaining() >= 2)
			textBuffer.append(in.getChar());
		text = textBuffer.toString();
	}

	public void encode(ByteBuffer out) {
		out.put((byte)(isAction?0xff:0x00));
		for (int i = 0; i < text.length(); i++)
			out.putChar(text.charAt(i));
	}

}
