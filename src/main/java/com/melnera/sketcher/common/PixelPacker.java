package com.melnera.sketcher.common;

import java.util.zip.Deflater;

/**
 * A sequential 1-dimensional word-size pixel array packer. The packer takes words of size 32 bits, where each word
 * represents one pixel, and compresses the pixel array into a byte array using delta-encoded alpha/YCbCr planes
 * followed by the Deflate lossless compression standard.
 * 
 */
public class PixelPacker {
	private Deflater deflater;
	private byte[] encodedPixels = null;

	
	/**
	 * Constructor.
	 */
	public PixelPacker() {
		deflater = new Deflater(Deflater.BEST_COMPRESSION, true); // Raw DEFLATE
	}
	
	
	/**
	 * Pack integer ARGB pixels into byte array using delta-encoded alpha/YCbCr planes followed by the Deflate
	 * lossless compression standard.
	 * 
	 * @param pixels
	 * @param output
	 * @return number of bytes written into byte array output
	 */
	public int pack(int[] pixels, byte[] output) {
		return pack(pixels, output, 0, output.length);
	}
	
	/**
	 * Pack integer ARGB pixels into byte array using delta-encoded alpha/YCbCr planes followed by the Deflate
	 * lossless compression standard.
	 * 
	 * @param pixels
	 * @param output
	 * @param ofs
	 * @param len
	 * @return number of bytes written into byte array output
	 */
	public int pack(int[] pixels, byte[] output, int ofs, int len) {		
		// The buffer holds six planes' worth of bytes per pixel: one alpha, one Y, two Cb, two Cr.
		// It is kept between calls and only grows.
		if (encodedPixels == null || encodedPixels.length < pixels.length * 6) {
			encodedPixels = new byte[pixels.length * 6];
		}
		
		// Initial color space values for alpha, Y, Cb, Cr
		int lastAlpha = 0;
		int lastY  =   0;
		// Cb and Cr are biased by 256 so they fit in 0..511, and the unpacker must start from the
		// same 256.
		int lastCb = 256;
		int lastCr = 256;
		
		// Output array offsets for Y, Cb, and Cr.
		int i = 0;
		// Layout is alpha at [0,n), Y at [n,2n), Cb at [2n,4n), Cr at [4n,6n), with Cb and Cr
		// stored as big-endian 16-bit values.
		int YOffset =  pixels.length;
		int CbOffset = pixels.length * 2;
		int CrOffset = pixels.length * 4;
		
		
		while (i < pixels.length) {
			final int pixel = pixels[i];
			final int alpha = (pixel >> 24) &  255;
			int deltaAlpha = alpha - lastAlpha;
			lastAlpha = alpha;
			
			if (deltaAlpha < 0) {
				deltaAlpha += 256;
			}
			
			int deltaY, deltaCb, deltaCr;
			
			// Fully transparent pixels store zero colour deltas and leave lastY/Cb/Cr unchanged,
			// so colour deltas run between non-transparent pixels only.
			if (alpha == 0) {
				deltaY = deltaCb = deltaCr = 0;
			}
			else {
				final int red   = (pixel >> 16) & 255;
				final int green = (pixel >>  8) & 255;
				final int blue   = pixel        & 255;
				
				// This is a reversible integer transform. For example, R=200, G=100, B=50 gives
				// Y=112, Cb=206, Cr=356.
				final int Y  = (red + 2 * green + blue) >> 2;
				final int Cb = (256 + blue - green);
				final int Cr = (256 + red  - green);
				
				// Deltas from the previous opaque pixel
				deltaY  = Y - lastY;
				deltaCb = Cb - lastCb;
				deltaCr = Cr - lastCr;
				
				lastY  = Y;
				lastCb = Cb;
				lastCr = Cr;
				
				if (deltaY < 0){
					deltaY += 256;
				}
				
				if (deltaCb < 0 ){
					// Wrapping modulo 512 keeps the delta in 0..511; the unpacker undoes it with &
					// 511.
					deltaCb += 512;
				}
				
				if (deltaCr < 0) {
					deltaCr += 512;
				}
			}
			
			encodedPixels[i]               = (byte) deltaAlpha;
			encodedPixels[YOffset]         = (byte) deltaY;
			// The high byte goes first, and the post-increment moves to the low byte slot. The
			// loop's extra increment then moves on to the next pixel's pair.
			encodedPixels[CbOffset++]      = (byte) (deltaCb >>> 8);
			encodedPixels[CbOffset]        = (byte) deltaCb;
			encodedPixels[CrOffset++]      = (byte) (deltaCr >>> 8);
			encodedPixels[CrOffset]        = (byte) deltaCr;
			i++;
			YOffset++;
			CbOffset++;
			CrOffset++;
		}
		
		deflater.reset();
		deflater.setInput(encodedPixels, 0, pixels.length * 6);
		deflater.finish();
		
		// Deflate bytes until finished or output is filled
		int deflatedLength = 0;
		// If len is too small, the output is cut off without any error, and the unpacker will then
		// throw because of the short length.
		while (!deflater.finished() && deflatedLength < len) {
			deflatedLength += deflater.deflate(output, ofs + deflatedLength, len - deflatedLength);
		}
		
		return deflatedLength;
	}
}
