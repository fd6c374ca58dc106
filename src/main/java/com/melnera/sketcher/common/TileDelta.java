package com.melnera.sketcher.common;

/**
 * One tile's per-channel differences (new minus old), one short per pixel per channel.
 */
public final class TileDelta
{
	//{{{ Variable definitions
	public short[] alpha, red, green, blue;
	//}}}

	public TileDelta()
	{
		// Our tiles are 32x32 = 1024 pixels; each
		// pixel has 4 channels: alpha, red, green and blue
		alpha = new short[32 * 32];
		red = new short[32 * 32];
		green = new short[32 * 32];
		blue = new short[32 * 32];
	}
}
