package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.Canvas;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

/**
 * Switches the user's current layer to the one stored under layerKey in the canvas layer map.
 */
public class SetLayerCommand implements Command {
	Integer layerKey;
	
	public SetLayerCommand() {
	}
	
	public SetLayerCommand(Integer layerKey) {
		this.layerKey = layerKey;
	}
	
	public int perform(Server server, Connection conn) {
		return perform(server.getCanvas(), conn.getUser());
	}

	private int perform(Canvas canvas, User user) {
		if (user == null) { return 0; }
		if (user.isViewer()) { return 0; }
		if (canvas == null) { return 0; }
		
		Layer layer = canvas.getLayers().get(layerKey);
		if (layer == null) { return 0; }
		// Selecting the layer already in use returns 0, so nothing is rebroadcast.
		if (user.getLayer() == layer) { return 0; }
		
		user.setLayer(layer);
		
		return 2;
	}

	public void decode(ByteBuffer in) {
		layerKey = in.getInt();
	}

	public void encode(ByteBuffer out) {
		// layerKey is unboxed here, so a command built with null throws NullPointerException.
		out.putInt(layerKey);
	}
}
