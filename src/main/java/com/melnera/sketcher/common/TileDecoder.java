/*
 * Inflates a raw deflate stream into one reusable byte buffer and turns it into four short arrays,
 * each a running sum of big-endian 16-bit differences. The Inflater and buffer are kept between
 * calls, and reset() clears the previous call's state.
 */
package com.melnera.sketcher.common;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class TileDecoder
{
	//{{{ Variable definitions
	private Inflater inflater;
	private byte[] buffer;
	//}}}

	public TileDecoder()
	{
		inflater = new Inflater(true); // no RFC 1950 header
	}

	//{{{ decodeChannels() method
	public final void decodeChannels(byte[] data, int offset, int length,
					 short[] Y, short[] U,
					 short[] V, short[] Alpha)
	{
		if (buffer == null || buffer.length < (data.length << 3))
			buffer = new byte[Y.length << 3];
		
		// Written as a subtraction so offset + length cannot overflow.
		if (offset < 0 || length < 0 || offset > data.length - length)
			throw new IllegalArgumentException("Invalid offset "
				+ offset + " or length " + length + ".");

		inflater.reset();
		inflater.setInput(data, offset, length);
		int decoded = 0;
		try {
			while (!inflater.finished() && decoded < buffer.length) {
				int count = inflater.inflate(buffer, decoded,
					buffer.length - decoded);
				if (count == 0 && (inflater.needsInput()
						|| inflater.needsDictionary()))
					break;
				decoded += count;
			}
		} catch (DataFormatException exception) {
			throw new RuntimeException(exception);
		}
		// Four planes of two bytes per entry need Y.length << 3 bytes; a short stream throws
		// instead of leaving the arrays half filled.
		if (decoded < Y.length << 3) {
			Log.error("needsInput = " + inflater.needsInput());
			throw new RuntimeException("Encoded length " + decoded
				+ " is shorter than output length "
				+ (Y.length << 3) + ".");
		}	
		// Each channel is stored as big-endian 16-bit differences
		short accumulatorY = 0;
		short accumulatorU = 0;
		short accumulatorV = 0;
		short accumulatorAlpha = 0;
		// j, k, l and m advance two bytes per entry, one ++ in the body and one in the header; for
		// 1024 entries the planes start at bytes 0, 2048, 4096 and 6144.
		for (int i = 0, j = 0,
				     k = Y.length << 1,
				     l = Y.length << 2,
				     m = Y.length * 6;
			i < Y.length; i++, j++, k++, l++, m++) {

			accumulatorY +=
				(short)((buffer[j++] << 8)
				| (buffer[j] & 0xFF));
			accumulatorU +=
				(short)((buffer[k++] << 8)
				| (buffer[k] & 0xFF));
			accumulatorV +=
				(short)((buffer[l++] << 8)
				| (buffer[l] & 0xFF));
			accumulatorAlpha +=
				(short)((buffer[m++] << 8)
				| (buffer[m] & 0xFF));
			Y[i] = accumulatorY;
			U[i] = accumulatorU;
			V[i] = accumulatorV;
			Alpha[i] = accumulatorAlpha;
		}
	} //}}}
}
