/*
 * Announces one undo history entry by its layer key, as four bytes; SignInCommand follows it with
 * that entry's UndoDataCommand chunks. perform does nothing and returns SEND_NONE.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

public class UndoEntryCommand implements Command {
	int layerKey;
	
	public UndoEntryCommand() {
	}
	
	public UndoEntryCommand(int layerKey) {
		this.layerKey = layerKey;
	}
	
	public int perform(Server server, Connection conn) {
		return Connection.SEND_NONE;
	}
	
	public void decode(ByteBuffer in) {
		layerKey = in.getInt();
	}

	public void encode(ByteBuffer out) {
		out.putInt(layerKey);
	}

}
