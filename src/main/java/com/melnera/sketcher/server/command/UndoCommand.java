/*
 * Counterpart to MergeCommand: the entry taken from the front is the most recent merge, and its
 * stored undo data is handed back to the layer recorded in that entry. Afterwards the server is
 * told that layer is merge-dirty. No payload is exchanged.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.UndoEntry;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;
import java.util.Deque;

/**
 * Reverts the newest entry from the user's undo history and removes it; returns SEND_NONE when
 * history is empty.
 */
public class UndoCommand implements Command {
	public int perform(Server server, Connection conn) {
		User user = conn.getUser();
    	if (user == null) { return Connection.SEND_NONE; }
    	if (user.isViewer()) { return Connection.SEND_NONE; }

    	Deque<UndoEntry> undoDeque = conn.getUser().getUndoDeque();
    	// Checked first because removeFirst on an empty Deque throws NoSuchElementException.
    	if (undoDeque.size() == 0) { return Connection.SEND_NONE; }
    	
    	UndoEntry undoEntry = undoDeque.removeFirst();
    	Layer layer = undoEntry.getLayer();
    	layer.undo(undoEntry.getUndoData());
    	server.setMergeDirty(layer);
    	return Connection.SEND_OTHERS;
	}
	
	public void decode(ByteBuffer in) {
	}

	public void encode(ByteBuffer out) {
	}
}
