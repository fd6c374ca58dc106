package com.melnera.sketcher.common;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A sequential 1-dimensional word-size pixel array unpacker. The unpacker inflates a byte array produced by
 * PixelPacker and decodes the delta-encoded alpha/YCbCr planes back into 32-bit pixels.
 * 
 */
public class PixelUnpacker {
	Inflater inflater = new Inflater(true);
	private byte[] encodedPixels;
	
	public PixelUnpacker() {
	}
	
	/**
	 * Unpack byte array input of size len starting at offset ofs to output as integer array pixels with
	 * ARGB value per integer. 
	 * 
	 * @param input
	 * @param ofs
	 * @param len
	 * @param output
	 */
	public void unpack(byte[] input, int ofs, int len, int[] output) {
		// This must match the packer's six bytes per pixel, and output.length must equal the
		// packed pixel count.
		if (encodedPixels == null || encodedPixels.length < output.length * 6) {
			encodedPixels = new byte[output.length * 6];
		}
		
		inflater.reset();
		inflater.setInput(input, ofs, len);
		int inflatedLength = 0;
		
		try {
			while (!inflater.finished() && inflatedLength < encodedPixels.length) {
				int inflated = inflater.inflate(encodedPixels, inflatedLength, encodedPixels.length - inflatedLength);
				// A stream that ends early gives nothing more once its input is used up.
				if (inflated == 0 && inflater.needsInput())
					break;
				inflatedLength += inflated;
			}
		} catch (DataFormatException e) {
			throw new RuntimeException(e);
		}
		
		// A truncated stream is rejected here instead of decoding stale bytes left over from an
		// earlier call.
		if (inflatedLength < output.length * 6) {
			Log.error("needsInput = " + inflater.needsInput());
			throw new RuntimeException("Encoded length " + inflatedLength + " is shorter than output length " + output.length * 6 + ".");
		}
		
		// Initial color space values for alpha, Y, Cb, Cr
		int lastAlpha = 0;
		int lastY  =   0;
		// These start values must equal the packer's, or every delta decodes to the wrong value.
		int lastCb = 256;
		int lastCr = 256;
		
		// Output array offsets for Y, Cb, and Cr.
		int i = 0;
		int YOffset =  output.length;
		int CbOffset = output.length * 2;
		int CrOffset = output.length * 4;

		// Unpack encoded deltas to pixels.
		while (i < output.length) {
			final int deltaAlpha = encodedPixels[i] & 255;
			final int alpha = (lastAlpha + deltaAlpha) & 255;
			lastAlpha = alpha;
			
			// The packer wrote zero colour deltas here, so they are skipped and the last colour
			// values are kept. The Cb and Cr offsets still move past the first byte of each pair,
			// matching the increment inside the else branch.
			if (alpha == 0) {
				output[i] = 0;
				CbOffset++;
				CrOffset++;
			}
			else {
				final int deltaY  =  encodedPixels[YOffset]         &  255;
				final int deltaCb = (encodedPixels[CbOffset++] & 255) << 8 | encodedPixels[CbOffset] & 255;
				final int deltaCr = (encodedPixels[CrOffset++] & 255) << 8 | encodedPixels[CrOffset] & 255;

				final int Y  = (lastY  + deltaY) & 255;
				final int Cb = (lastCb + deltaCb) & 511;
				final int Cr = (lastCr + deltaCr) & 511;

				lastY  = Y;
				lastCb = Cb;
				lastCr = Cr;
				
				// Recover the color channels from Y, Cb, and Cr:
				//   G = Y - (Cb + Cr)/4
				//   R = G + Cr
				//   B = G + Cb
				
				final int _Cb = Cb - 256;
				final int _Cr = Cr - 256;
				// The arithmetic shift floors negative sums, which mirrors the packer's Y shift
				// and gives exact recovery. For Y=112, Cb=206, Cr=356: _Cb=-50, _Cr=100,
				// G=112-12=100.
				final int green = Y - ((_Cb +_Cr) >> 2);
				final int red   = green + _Cr;
				final int blue  = green + _Cb;
				output[i] = Pixels.pack(alpha, red, green, blue);
			}
			
			i++;
			YOffset++;
			CbOffset++;
			CrOffset++;
		}
	}
}
