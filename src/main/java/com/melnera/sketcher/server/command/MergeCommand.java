/*
 * Merges the sender's phantom layer into their current layer and pushes the undo data returned by
 * the merge onto their history, which UndoCommand pops. No payload is sent or read.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.UndoEntry;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;
import java.util.Deque;

public class MergeCommand implements Command {
	public int perform(Server server, Connection conn) {
		User user = conn.getUser();
		if (user == null) { return Connection.SEND_NONE; }
		if (user.getLayer() == null) { return Connection.SEND_NONE; }
		if (user.isViewer()) { return Connection.SEND_NONE; }
		if (user.getPhantomLayer().isEmpty()) { return Connection.SEND_NONE; }
		
		UndoEntry undoEntry = new UndoEntry();
		undoEntry.setLayer(user.getLayer());
		undoEntry.setUndoData(user.getLayer().merge(user.getPhantomLayer()));
		
		Deque<UndoEntry> undoDeque = user.getUndoDeque();
		undoDeque.addFirst(undoEntry);
		// Newest entries sit at the front, so once an eleventh entry is added the oldest is
		// dropped from the back and at most 10 remain.
		while (undoDeque.size() > 10) {
			undoDeque.removeLast();
		}
		
		server.setMergeDirty(null);
		return Connection.SEND_OTHERS;
	}

	public void decode(ByteBuffer in) {
	}

	public void encode(ByteBuffer out) {
	}
}
