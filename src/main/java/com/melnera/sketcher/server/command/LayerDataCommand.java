package com.melnera.sketcher.server.command;

import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

/**
 * Carries one encoded tile of a layer, or of the sender's phantom layer, to a signing-in client;
 * the server ignores it on receipt.
 */
public class LayerDataCommand implements Command {
	Integer layerKey;
	boolean phantom;
	byte[] data;
	
	public LayerDataCommand() {
	}
	
	public LayerDataCommand(Integer layerKey, boolean phantom, byte[] data) {
		this.layerKey = layerKey;
		this.phantom = phantom;
		this.data = data;
	}
	
	public int perform(Server server, Connection conn) {
		return Connection.SEND_NONE;
	}
	
	public void decode(ByteBuffer in) {
		layerKey = in.getInt();
		// Any non-zero byte means phantom; encode writes 0xff or 0x00.
		phantom = in.get() != 0;
		// The tile takes every remaining byte.
		data = new byte[in.remaining()];
		in.get(data);
	}

	/**
	 * data goes last with no length, because decode takes whatever remains.
	 */
	public void encode(ByteBuffer out) {
		out.putInt(layerKey);
		out.put((byte)(phantom?0xff:0x00));
		out.put(data);
	}
}
