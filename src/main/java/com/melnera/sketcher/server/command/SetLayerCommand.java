/*
 * Switches the sender's active layer to the canvas layer under the given key and, when the choice
 * changes, returns SEND_OTHERS so peers learn of it. SignInCommand also queues it to describe each
 * existing user's layer and to select the layer named Doodle.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.Canvas;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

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
		if (user == null) { return Connection.SEND_NONE; }
		if (user.isViewer()) { return Connection.SEND_NONE; }
		if (canvas == null) { return Connection.SEND_NONE; }
		
		// An unknown key leaves the user's layer unchanged and sends nothing.
		Layer layer = canvas.getLayers().get(layerKey);
		if (layer == null) { return Connection.SEND_NONE; }
		// Selecting the layer already in use returns SEND_NONE, so nothing is rebroadcast.
		if (user.getLayer() == layer) { return Connection.SEND_NONE; }
		
		user.setLayer(layer);
		
		return Connection.SEND_OTHERS;
	}

	public void decode(ByteBuffer in) {
		layerKey = in.getInt();
	}

	public void encode(ByteBuffer out) {
		// Auto-unboxing means layerKey must be set before encode.
		out.putInt(layerKey);
	}
}
