package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.BitmapLayer;
import com.melnera.sketcher.common.Log;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.AccessController;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.CommandEntry;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

/**
 * Adds a layer to the canvas under the next automatic key and tells every client; the key a
 * client sends is replaced by that one.
 */
public class CreateLayerCommand implements Command {
	Integer layerKey;
	int type;
	String name;
	
	public CreateLayerCommand() {
	}
	
	public CreateLayerCommand(Integer layerKey, int type, String name) {
		this.layerKey = layerKey;
		this.type = type;
		this.name = name;
	}
	
	public int perform(Server server, Connection conn) {
		User user = conn.getUser();
		if (user == null) { return Connection.SEND_NONE; }
		AccessController ac = server.getAccessController();
		if (!ac.isLayerActionAllowed(server, user)) {
			// The refusal goes only to the sender, and nothing is broadcast.
			conn.getSendQueue().offer(new CommandEntry(0, new ServerMessageCommand("You are not allowed to create layers.")));
			return Connection.SEND_NONE;
		}
		
		BitmapLayer layer = new BitmapLayer(name);
		// The client's key and type are overwritten before SEND_ALL, so encode then writes the
		// server's layer key and the new layer's type.
		type = layer.getType();
		layerKey = server.getCanvas().getLayers().put(layer);
		server.setMergeDirty(layer);
		Log.info(user.getName() +" created layer " +name +".");
		return Connection.SEND_ALL;
	}
	
	public void decode(ByteBuffer in) {
		layerKey = in.getInt();
		type = in.getInt();
		// The name fills the rest of the message as 2-byte chars.
		StringBuffer nameBuffer = new StringBuffer();
		while (in.remaining() >= 2)
			nameBuffer.append(in.getChar());
		name = nameBuffer.toString();
	}

	/**
	 * No length is written; the name comes last so decode can take everything left.
	 */
	public void encode(ByteBuffer out) {
		out.putInt(layerKey);
		out.putInt(type);
		for (int i = 0; i < name.length(); i++)
			out.putChar(name.charAt(i));
	}
}
