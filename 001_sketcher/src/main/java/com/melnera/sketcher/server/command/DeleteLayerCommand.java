package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Log;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.AccessController;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.CommandEntry;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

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
		if (user == null) { return 0; }
		AccessController ac = server.getAccessController();
		if (!ac.isLayerActionAllowed(server, user)) {
			conn.getSendQueue().offer(new CommandEntry(0, new ServerMessageCommand("You are not allowed to delete layers.")));
			return 0;
		}
		
		Layer layer = server.getCanvas().getLayers().remove(layerKey);
		if (layer == null) { return 0; }
		// Nobody stays on the removed layer: its users have none until they pick another.
		for (Connection c : server.getConnectionMap().values())
			if (c.getUser() != null && c.getUser().getLayer() == layer)
				c.getUser().setLayer(null);
		server.setMergeDirty(layer);
		Log.info(user.getName() +" deleted layer " +layer.getName() +".");
		return Connection.SEND_ALL;
	}
	
	public void decode(ByteBuffer in) {
		layerKey = in.getInt();
	}

	public void encode(ByteBuffer out) {
		out.putInt(layerKey);
	}
}
