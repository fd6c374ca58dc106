package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.BrushSettings;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

/**
 * Stores the sender's brush; perform returns SEND_OTHERS on success, SEND_NONE for a missing user
 * or a viewer.
 */
public class SetBrushCommand implements Command {
	BrushSettings brush;
	
	public SetBrushCommand() {
	}
	
	public SetBrushCommand(BrushSettings brush) {
		this.brush = brush;
	}
	
	public int perform(Server server, Connection conn) {
		return perform(conn.getUser()) ? Connection.SEND_OTHERS : Connection.SEND_NONE;
	}

	private boolean perform(User user) {
		if (user == null) { return false; }
		if (user.isViewer()) { return false; }
		user.setBrush(brush);
		return true;
	}

	public void decode(ByteBuffer in) {
		// A fresh BrushSettings each time so an earlier decoded brush is never altered.
		brush = new BrushSettings();
		brush.read(in);
	}

	public void encode(ByteBuffer out) {
		brush.write(out);
	}
}
