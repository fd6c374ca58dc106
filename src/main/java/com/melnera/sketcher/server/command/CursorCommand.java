/*
 * Stores the sender's cursor point on its user. Signed-out senders and viewers are ignored and
 * nothing is echoed; otherwise the point goes to the other signed-in connections and not back to
 * the sender.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.StrokePoint;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

/**
 * Moves the sender's cursor, where its next line starts; returns SEND_OTHERS so the others follow
 * it.
 */
public class CursorCommand implements Command {
	StrokePoint cursor;
	
	public CursorCommand() {
	}
	
	public CursorCommand(StrokePoint cursor) {
		this.cursor = cursor;
	}
	
	public int perform(Server server, Connection conn) {
		User user = conn.getUser();
		if (user == null) { return Connection.SEND_NONE; }
		if (user.isViewer()) { return Connection.SEND_NONE; }
		user.setCursor(cursor);
		return Connection.SEND_OTHERS;
	}
	
	public void decode(ByteBuffer in) {
		// A fresh point per decode, read in StrokePoint's own layout.
		cursor = new StrokePoint();
		cursor.read(in);
	}

	public void encode(ByteBuffer out) {
		cursor.write(out);
	}
}
