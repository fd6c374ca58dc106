package com.melnera.sketcher.common;

/**
 * One tile's decoded coefficients, one short per pixel per channel, filled by TileDecoder.
 */
public final class TileDelta
{
	//{{{ Variable definitions
	public short[] coeffY, coeffU, coeffV, coeffAlpha;
	//}}}

	public TileDelta()
	{
		// Our tiles are 32x32 = 1024 pixels; each
		// pixel has 4 channels: Y, U, V, and Alpha
		coeffY = new short[32 * 32];
		coeffU = new short[32 * 32];
		coeffV = new short[32 * 32];
		coeffAlpha = new short[32 * 32];
	}
}
