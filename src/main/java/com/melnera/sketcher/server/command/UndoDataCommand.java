/*
 * Holds one raw chunk of undo data; SignInCommand sends each history entry's chunks after its
 * UndoEntryCommand, and perform does nothing here.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

public class UndoDataCommand implements Command {
	byte[] data;
	
	public UndoDataCommand() {
	}
	
	public UndoDataCommand(byte[] data) {
		this.data = data;
	}
	
	public int perform(Server server, Connection conn) {
		return Connection.SEND_NONE;
	}
	
	public void decode(ByteBuffer in) {
		// Takes every remaining byte as the chunk.
		data = new byte[in.remaining()];
		in.get(data);
	}

	public void encode(ByteBuffer out) {
		out.put(data);
	}

}
