package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

/**
 * Stores the sender's colour as a raw int; perform returns SEND_OTHERS on success, SEND_NONE
 * otherwise.
 */
public class SetColorCommand implements Command {
	int color;
	
	public SetColorCommand() {
	}
	
	public SetColorCommand(int color) {
		this.color = color;
	}
	
	/**
	 * Returns SEND_OTHERS only when the colour was applied.
	 */
	public int perform(Server server, Connection conn) {
		return perform(conn.getUser()) ? Connection.SEND_OTHERS : Connection.SEND_NONE;
	}

	private boolean perform(User user) {
		if (user == null) { return false; }
		if (user.isViewer()) { return false; }
		user.setColor(color);
		return true;
	}

	public void decode(ByteBuffer in) {
		color = in.getInt();
	}

	public void encode(ByteBuffer out) {
		out.putInt(color);
	}
}
