/*
 * Joins or leaves the voice server for a signed-in, non-viewer sender, using the connection's key
 * in the connection map as its voice client id. The flag travels as one byte, and any nonzero
 * value means join.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

public class VoiceCommand implements Command {
	boolean voiceEnabled;
	
	public VoiceCommand() {
		
	}
	
	public VoiceCommand(boolean voiceEnabled) {
		this.voiceEnabled = voiceEnabled;
	}
	
	public int perform(Server server, Connection conn) {
		User user = conn.getUser();
    	if (user == null) { return Connection.SEND_NONE; }
    	if (user.isViewer()) { return Connection.SEND_NONE; }
		
		if (voiceEnabled)
			server.getVoiceServer().addClient(server.getConnectionMap().getKeyForValue(conn));
		else
			server.getVoiceServer().removeClient(server.getConnectionMap().getKeyForValue(conn));

		// SEND_NONE: the change is not relayed to other clients.
		return Connection.SEND_NONE;
	}
	
	public void decode(ByteBuffer in) {
		voiceEnabled = in.get() != 0;
	}

	public void encode(ByteBuffer out) {
		out.put((byte)(voiceEnabled?0xff:0x00));
	}
}
