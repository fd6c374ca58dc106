/*
 * Keep-alive message: perform stamps the connection with the server's own receipt time, ignoring
 * the carried timestamp, and returns SEND_NONE so nothing is relayed.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

public class PingCommand implements Command {
	private long timestamp;
	
	public PingCommand() {
		timestamp = System.currentTimeMillis();
	}
	
	public PingCommand(long timestamp) {
		this.timestamp = timestamp;
	}

	public int perform(Server server, Connection conn) {
		conn.setLastPing(System.currentTimeMillis());
		return Connection.SEND_NONE;
	}

	public void decode(ByteBuffer in) {
		// Eight bytes, matching encode's putLong.
		timestamp = in.getLong();
	}

	public void encode(ByteBuffer out) {
		out.putLong(timestamp);
	}
}
