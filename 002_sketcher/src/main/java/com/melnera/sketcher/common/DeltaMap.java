package com.melnera.sketcher.common;

import java.awt.Point;
import java.util.HashMap;

/**
 * Maps tile coordinates to TileDelta. Decoding the same coordinates again replaces the earlier
 * delta.
 */
public final class DeltaMap extends HashMap implements Attachment
{
	//{{{ Variable definitions
	private static TileDecoder decoder;
	//}}}
	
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
					delta.coeffY, delta.coeffU,
					delta.coeffV, delta.coeffAlpha);
		put(tile, delta);
	} //}}}
}
