package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Layer2;
import com.melnera.sketcher.common.Log;
import com.melnera.sketcher.common.filter.Filter;

import java.awt.AlphaComposite;
import java.nio.ByteBuffer;

/**
 * Copies the tiles around a rectangle of a player's current layer into its phantom layer and
 * filters the rectangle there; the MergeCommand queued after it folds the result in. Wire layout:
 * one byte holding the filter's class name length minus one, the name as 2-byte chars, the
 * rectangle as four ints and the parameters a, b and c as floats.
 */
public class FilterCommand implements TargetResolver
{
	//{{{ Variable definitions
	private Filter filter;
	private int x, y, width, height;
	private float a, b, c;
	//}}}
	
	//{{{ Constructors
	public FilterCommand() { }
	
	public FilterCommand(Filter filter, int x, int y, int width, int height, float a, float b, float c)
	{
		this.filter = filter;
		this.x = x; this.y = y;
		this.width = width; this.height = height;
		this.a = a; this.b = b; this.c = c;
	} //}}}

	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		// Signed-out, locked, or an unknown filter? bail out
		if (player == null || player.isViewer() || filter == null)
			return 0;

		Layer layer = player.getLayer();
		if (layer == null)
			return 0;

		// The filter is sized and given its parameters here, just before it runs, because read()
		// builds a fresh instance that has none of them yet.
		filter.setSize(width, height);
		filter.setParameterA(a);
		filter.setParameterB(b);
		filter.setParameterC(c);

		// The filtered pixels take the place of the selected ones. The merge replaces whole
		// 32-pixel tiles, so the tiles around the rectangle are copied whole and only the
		// rectangle is filtered.
		int tileX = x & ~31, tileY = y & ~31;
		Layer phantom = player.getPhantomLayer();
		// SRC at full opacity makes the copied tiles replace the layer's pixels on merge instead
		// of blending with them.
		phantom.setAlphaRule(AlphaComposite.SRC);
		phantom.setOpacity(1.0f);
		// Both edges are rounded out to the 32-pixel grid. For x = 45 and width = 10, tileX is 32
		// and the right edge (55 + 31) & ~31 is 64, so one 32-pixel-wide column of tiles is
		// copied.
		layer.copyTo(phantom, null, false, tileX, tileY, tileX, tileY, ((x + width + 31) & ~31) - tileX, ((y + height + 31) & ~31) - tileY);
		phantom.applyFilter(filter, layer.getImageObserver(), x, y, width, height);
		// Returns 2 only after the phantom layer has changed. Every bail-out returns 0.
		return 2;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		// The stored byte is the length minus one, so 0x00 reads as 1 char and 0xFF reads as 256.
		int nameLength = (buffer.get() & 0x00FF) + 1;
		StringBuffer nameBuffer = new StringBuffer();
		for (int index = 0; index < nameLength; index++)
			nameBuffer.append(buffer.getChar());
		try {
			// Only classes in Filter's own package are looked up. asSubclass throws
			// ClassCastException for any class there that is not a Filter.
			filter = Class.forName(Filter.class.getPackage().getName() + "." + nameBuffer)
				.asSubclass(Filter.class).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			Log.warn("Unknown filter " + nameBuffer);
			// A null filter makes resolve() return 0.
			filter = null;
		}
		// The remaining fields are read even after a failed lookup, so the buffer still ends up
		// past the whole command.
		x = buffer.getInt(); y = buffer.getInt();
		width = buffer.getInt(); height = buffer.getInt();
		a = buffer.getFloat(); b = buffer.getFloat(); c = buffer.getFloat();
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		// The simple name works here only because read() adds Filter's package back on.
		String name = filter.getClass().getSimpleName();
		// A name longer than 256 chars wraps in this cast and no longer matches the chars written
		// after it.
		buffer.put((byte)(name.length() - 1));
		for (int index = 0; index < name.length(); index++)
			buffer.putChar(name.charAt(index));
		buffer.putInt(x); buffer.putInt(y);
		buffer.putInt(width); buffer.putInt(height);
		buffer.putFloat(a); buffer.putFloat(b); buffer.putFloat(c);
	} //}}}
}
