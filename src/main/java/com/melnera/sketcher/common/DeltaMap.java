package com.melnera.sketcher.common;

import java.awt.Point;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Maps tile coordinates to TileDelta. Decoding the same coordinates again replaces the earlier
 * delta.
 */
public final class DeltaMap extends HashMap<Point, TileDelta> implements UndoData
{
	//{{{ Variable definitions
	private static TileDecoder decoder;
	private transient Iterator<Map.Entry<Point, TileDelta>> encodeIterator;
	//}}}
	
	//{{{ reset() method
	public final void reset()
	{
		// The next encode() starts again with the first tile.
		encodeIterator = null;
	} //}}}
	
	//{{{ decode() method
	public final void decode(byte[] data)
	{
		// Input under two bytes is ignored.
		if (data == null || data.length < 2)
			return;

		// Bytes 0 and 1 are the unsigned tile x and y (0..255). The rest is the compressed channel
		// data.
		int tileX = 0xFF & data[0];
		int tileY = 0xFF & data[1];
		Point tile = new Point(tileX, tileY);
		TileDelta delta = new TileDelta();
		
		if (decoder == null)
			decoder = new TileDecoder();
		
		decoder.decodeChannels(data, 2, data.length - 2,
					delta.alpha, delta.red,
					delta.green, delta.blue);
		put(tile, delta);
	} //}}}
	
	//{{{ encode() method
	/**
	 * Returns one tile per call in the form decode() reads, and null once all are sent; the call
	 * after that starts over.
	 */
	public final byte[] encode()
	{
		if (encodeIterator == null)
			encodeIterator = entrySet().iterator();
		if (!encodeIterator.hasNext()) {
			encodeIterator = null;
			return null;
		}
		Map.Entry<Point, TileDelta> e = encodeIterator.next();
		TileDelta delta = e.getValue();
		// Four planes of big-endian 16-bit differences from the previous pixel, in the order
		// decode() hands them to the decoder.
		short[][] planes = { delta.alpha, delta.red, delta.green, delta.blue };
		byte[] raw = new byte[1024 * 8];
		int offset = 0;
		for (short[] plane : planes) {
			short last = 0;
			for (short value : plane) {
				short difference = (short)(value - last);
				last = value;
				raw[offset++] = (byte)(difference >> 8);
				raw[offset++] = (byte)difference;
			}
		}
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
		deflater.setInput(raw);
		deflater.finish();
		byte[] out = new byte[raw.length + 64];
		out[0] = (byte)e.getKey().x;
		out[1] = (byte)e.getKey().y;
		int length = 2;
		while (!deflater.finished())
			length += deflater.deflate(out, length, out.length - length);
		deflater.end();
		return java.util.Arrays.copyOf(out, length);
	} //}}}
}
