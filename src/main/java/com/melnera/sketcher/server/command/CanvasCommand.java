/*
 * Carries the canvas size as two ints, width then height, 8 bytes. perform() returns SEND_NONE, so
 * a copy sent by a client changes nothing and is not echoed.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

/**
 * Tells a signing-in client the canvas size; the server ignores it on receipt.
 */
public class CanvasCommand implements Command {
	int width;
	int height;
	
	public CanvasCommand() {
	}
	
	public CanvasCommand(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public int perform(Server server, Connection conn) {
		return Connection.SEND_NONE;
	}
	
	public void decode(ByteBuffer in) {
		width = in.getInt();
		height = in.getInt();
	}

	public void encode(ByteBuffer out) {
		out.putInt(width);
		out.putInt(height);
	}
}
