package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.BrushSettings;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.StrokePoint;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.awt.AlphaComposite;
import java.nio.ByteBuffer;

/**
 * Draws a line from the sender's cursor to the point into the sender's phantom layer, with the
 * sender's colour and brush; MergeCommand later folds it into the current layer.
 */
public class LineCommand implements Command {
	StrokePoint point;
	
	public LineCommand() {
	}
	
	public LineCommand(StrokePoint point) {
		this.point = point;
	}
	
	public int perform(Server server, Connection conn) {
		User user = conn.getUser();
		if (user == null) { return Connection.SEND_NONE; }
		if (user.getLayer() == null) { return Connection.SEND_NONE; }
		if (user.isViewer()) { return Connection.SEND_NONE; }
		BrushSettings brush = user.getBrush();
		// Without a brush nothing is drawn and nothing is relayed.
		if (brush == null) { return Connection.SEND_NONE; }
		
		Layer phantom = user.getPhantomLayer();
		// A new stroke takes the brush's opacity and compositing: clipped strokes paint only
		// where the layer has paint, and a negative alpha erases.
		if (phantom.isEmpty()) {
			// Set only when a stroke starts, so later lines keep these until the merge. Opacity is
			// the alpha's size: alpha -128 gives 128 / 255, about 0.5, with DST_OUT.
			phantom.setOpacity(Math.abs(brush.getAlpha()) / 255f);
			// Clipping is checked first, so a clipped brush uses SRC_ATOP even with a negative
			// alpha.
			if (brush.isClipped())
				phantom.setAlphaRule(AlphaComposite.SRC_ATOP);
			else if (brush.getAlpha() >= 0)
				phantom.setAlphaRule(AlphaComposite.SRC_OVER);
			else
				phantom.setAlphaRule(AlphaComposite.DST_OUT);
		}
		StrokePoint next = phantom.line(user.getCursor(), point, user.getColor(), brush, user.getLayer());
		// The last daub is where the next line starts; null means the line was too short to daub.
		if (next != null)
			user.setCursor(next);
		return Connection.SEND_OTHERS;
	}
	
	public void decode(ByteBuffer in) {
		point = new StrokePoint();
		point.read(in);
	}

	public void encode(ByteBuffer out) {
		point.write(out);
	}
}
