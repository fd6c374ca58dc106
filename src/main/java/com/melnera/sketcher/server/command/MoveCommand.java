/*
 * Copies a region between the sender's layers. The first move lifts it from the current layer into
 * an empty phantom layer, and later moves shift it within the phantom layer itself. The six floats
 * are passed straight to Layer.copyTo and travel as 24 bytes.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.awt.AlphaComposite;
import java.nio.ByteBuffer;

public class MoveCommand implements Command {
	private float sx;
	private float sy;
	private float dx;
	private float dy;
	private float w;
	private float h;
	
	public MoveCommand() {
	}
	
	public MoveCommand(float sx, float sy, float dx, float dy, float w, float h) {
		this.sx = sx; this.sy = sy;
		this.dx = dx; this.dy = dy;
		this.w = w; this.h = h;
	}
	
	public int perform(Server server, Connection conn) {
		User user = conn.getUser();
		if (user == null) { return Connection.SEND_NONE; }
		if (user.getLayer() == null) { return Connection.SEND_NONE; }
		if (user.isViewer()) { return Connection.SEND_NONE; }
		
		// Only a freshly filled phantom layer has its blend rule reset to source-over and its
		// opacity to 1.0 before the copy.
		if (user.getPhantomLayer().isEmpty()) {
			Layer pl = user.getPhantomLayer();
			pl.setAlphaRule(AlphaComposite.SRC_OVER);
			pl.setOpacity(1.0f);
			user.getLayer().copyTo(pl, null, false, sx, sy, dx, dy, w, h);
		}
		else {
			user.getPhantomLayer().copyTo(user.getPhantomLayer(), user.getLayer().getImageObserver(), true, sx, sy, dx, dy, w, h);
			user.getPhantomLayer().clean();
		}
		
		return Connection.SEND_OTHERS;
	}
	
	public void decode(ByteBuffer in) {
		// Read in the same order encode writes them, so any change must be made in both.
		sx = in.getFloat(); sy = in.getFloat();
		dx = in.getFloat(); dy = in.getFloat();
		w = in.getFloat(); h = in.getFloat();
	}

	public void encode(ByteBuffer out) {
		out.putFloat(sx); out.putFloat(sy);
		out.putFloat(dx); out.putFloat(dy);
		out.putFloat(w); out.putFloat(h);
	}

}
