package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.common.filter.Filter;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.awt.AlphaComposite;
import java.nio.ByteBuffer;

/**
 * Copies the tiles around a rectangle of the sender's current layer into its phantom layer and
 * filters the rectangle there; the MergeCommand sent after it folds the result in with undo data.
 */
public class FilterCommand implements Command {
	String filterName;
	int x, y, w, h;
	float a, b, c;
	
	public FilterCommand() {
	}
	
	public FilterCommand(Filter filter, int x, int y, int w, int h, float a, float b, float c) {
		this.filterName = filter.getClass().getSimpleName();
		this.x = x; this.y = y;
		this.w = w; this.h = h;
		this.a = a; this.b = b; this.c = c;
	}
	
	public int perform(Server server, Connection conn) {
		User user = conn.getUser();
		if (user == null) { return Connection.SEND_NONE; }
		if (user.getLayer() == null) { return Connection.SEND_NONE; }
		if (user.isViewer()) { return Connection.SEND_NONE; }
		
		Filter filter;
		try {
			// Only classes of the filter package that implement Filter are made.
			filter = Class.forName(Filter.class.getPackage().getName() +"." +filterName)
					.asSubclass(Filter.class).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			// An unknown name, or a class that is not a Filter, is ignored without a reply.
			return Connection.SEND_NONE;
		}
		filter.setSize(w, h);
		filter.setParameterA(a);
		filter.setParameterB(b);
		filter.setParameterC(c);
		
		// The filtered pixels take the place of the selected ones. The merge replaces whole
		// 32-pixel tiles, so the tiles around the rectangle are copied whole and only the
		// rectangle is filtered.
		int tx = x & ~31, ty = y & ~31;
		Layer pl = user.getPhantomLayer();
		// SRC at full opacity makes the copied tiles replace the layer's pixels rather than blend
		// over them.
		pl.setAlphaRule(AlphaComposite.SRC);
		pl.setOpacity(1.0f);
		user.getLayer().copyTo(pl, null, false, tx, ty, tx, ty, ((x + w + 31) & ~31) - tx, ((y + h + 31) & ~31) - ty);
		// Only the requested rectangle is filtered; the rest of the copied tiles stay as they
		// were.
		pl.applyFilter(filter, user.getLayer().getImageObserver(), x, y, w, h);
		return Connection.SEND_OTHERS;
	}
	
	/**
	 * Name length - 1 as a byte, the name as chars, the rectangle as four ints and the three
	 * parameters as floats.
	 */
	public void decode(ByteBuffer in) {
		// The byte holds length - 1, so names of 1 to 256 chars fit; a zero byte means one char.
		int nameLength = (in.get() & 0xff) + 1;
		StringBuffer nameBuffer = new StringBuffer();
		for (int i = 0; i < nameLength; i++)
			nameBuffer.append(in.getChar());
		filterName = nameBuffer.toString();
		x = in.getInt(); y = in.getInt();
		w = in.getInt(); h = in.getInt();
		a = in.getFloat(); b = in.getFloat(); c = in.getFloat();
	}

	public void encode(ByteBuffer out) {
		out.put((byte)(filterName.length() - 1));
		for (int i = 0; i < filterName.length(); i++)
			out.putChar(filterName.charAt(i));
		out.putInt(x); out.putInt(y);
		out.putInt(w); out.putInt(h);
		out.putFloat(a); out.putFloat(b); out.putFloat(c);
	}
}
