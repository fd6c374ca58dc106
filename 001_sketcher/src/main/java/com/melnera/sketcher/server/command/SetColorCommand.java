package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

/**
 * Stores the sender's colour as a raw int; perform returns 2 on success, 0 otherwise.
 */
public class SetColorCommand implements Command {
	static boolean firstWhite = true;
	int color;
	
	public SetColorCommand() {
	}
	
	public SetColorCommand(int color) {
		this.color = color;
	}
	
	/**
	 * Returns 2 only when the colour was applied.
	 */
	public int perform(Server server, Connection conn) {
		return perform(conn.getUser()) ? 2 : 0;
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
