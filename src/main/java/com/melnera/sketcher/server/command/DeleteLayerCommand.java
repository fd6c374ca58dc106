/*
 * Removes a layer by key for users the access controller allows, detaches it from every signed-in
 * user, and echoes the command to all.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Log;
import com.melnera.sketcher.common.UndoEntry;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.AccessController;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.CommandEntry;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * Removes a layer from the canvas and tells every client.
 */
public class DeleteLayerCommand implements Command {
	Integer layerKey;
	
	public DeleteLayerCommand() {
	}
	
	public DeleteLayerCommand(Integer layerKey) {
		this.layerKey = layerKey;
	}
	
	public int perform(Server server, Connection conn) {
		User user = conn.getUser();
		if (user == null) { return Connection.SEND_NONE; }
		AccessController ac = server.getAccessController();
		// A refusal reaches only the sender, under source key 0, and the delete is not echoed.
		if (!ac.isLayerActionAllowed(server, user)) {
			conn.getSendQueue().offer(new CommandEntry(0, new ServerMessageCommand("You are not allowed to delete layers.")));
			return Connection.SEND_NONE;
		}
		
		Layer layer = server.getCanvas().getLayers().remove(layerKey);
		// An unknown or already removed key changes nothing and is not echoed, so a second delete
		// of the same key is dropped.
		if (layer == null) { return Connection.SEND_NONE; }
		// Nobody stays on the removed layer, and no undo entry points into it: its users have
		// no layer until they pick another.
		for (Connection c : server.getConnectionMap().values()) {
			User u = c.getUser();
			if (u == null) { continue; }
			if (u.getLayer() == layer)
				u.setLayer(null);
			for (Iterator<UndoEntry> i = u.getUndoDeque().iterator(); i.hasNext();)
				if (i.next().getLayer() == layer)
					i.remove();
		}
		// The removal is saved like any drawing change, at the next save interval.
		server.setMergeDirty(layer);
		Log.info(user.getName() +" deleted layer " +layer.getName() +".");
		return Connection.SEND_ALL;
	}
	
	public void decode(ByteBuffer in) {
		// Only the key is sent, 4 bytes.
		layerKey = in.getInt();
	}

	public void encode(ByteBuffer out) {
		out.putInt(layerKey);
	}
}
