package com.melnera.sketcher.common;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflater that keeps its inflater and output buffer between decode calls to avoid repeated allocation.
 */
public final class SketchInflater 
{
	private Inflater inflater = new Inflater(true);
	private byte[] buffer;
	
	
	/**
	 * Decodes a deflated pixel stream into packed ARGB pixels.
	 * @param encoded	The deflated data buffer.
	 * @param offset	Ignored; input is always read from index 3.
	 * @param length	Number of bytes to read.
	 * @param pixels	The target pixel buffer.
	 */
	public final void decode(final byte[] encoded, final int offset, final int length, final int[] pixels)
	{
		// The buffer holds six bytes per pixel: one alpha plane, one luma plane and two 16-bit
		// chroma planes; it only grows, so a larger earlier call keeps its size.
		if(buffer==null || buffer.length < pixels.length*6) buffer = new byte[pixels.length*6];
		
		// Read the input starting at index 3
		inflater.reset();
		// Raw deflate (nowrap) is used, so the stream carries no zlib header or checksum; the
		// first three input bytes are skipped.
		inflater.setInput(encoded, 3, length);
		
		// Inflate until finished or the buffer is full
		int resultLength = 0;
		try
		{
			while(!inflater.finished() && resultLength<buffer.length)
			{
				int inflated = inflater.inflate(buffer, resultLength, buffer.length - resultLength);
				// A stream that ends early gives nothing more once its input is used up.
				if(inflated==0 && inflater.needsInput()) break;
				resultLength += inflated;
			}
		}
		catch(DataFormatException dfe)
		{
			throw new RuntimeException(dfe);
		}
		// A stream that ends early leaves planes unfilled, so any shortfall is an error rather
		// than a partial decode.
		if(resultLength < pixels.length*6)
		{
			Log.debug("needsInput = "+inflater.needsInput());
			throw new RuntimeException("Encoded length "+resultLength+" is shorter than output length "+pixels.length*6+".");
		}
		
		// Decode the bytes: alpha deltas, luma deltas, then two planes of 16-bit chroma deltas
		int a = 0;
		int luma = 0;
		// Chroma is stored offset by 256 in a 9-bit range, so 256 means zero difference.
		int chromaBlue = 256;
		int chromaRed = 256;
		int i = 0;
		int j = pixels.length;
		int c2 = pixels.length<<1;
		int c3 = pixels.length<<2;
		while(i<pixels.length)
		{
			// Alpha
			a = a+(buffer[i]&0xFF)&0xFF;
			// Fully transparent pixels consume no luma or chroma delta, yet the chroma indices
			// still advance by two to stay aligned with the pixel index.
			if(a==0)
			{
				pixels[i] = 0x00000000;
				c2++;
				c3++;
			}
			// Luma and chroma
			else
			{
				int deltaLuma = buffer[j]&0xFF;
				int deltaBlue = (buffer[c2++]&0xFF)<<8 | buffer[c2]&0xFF;
				int deltaRed = (buffer[c3++]&0xFF)<<8 | buffer[c3]&0xFF;
				luma = luma+deltaLuma&0xFF;
				chromaBlue = chromaBlue+deltaBlue&0x1FF;
				chromaRed = chromaRed+deltaRed&0x1FF;
				int u = chromaBlue-256;
				int v = chromaRed-256;
				// Inverse of the reversible color transform
				int g = luma-(u+v>>2);
				pixels[i] = ColorUtils.argb(a,v+g,g,u+g);
			}
			i++;
			j++;
			c2++;
			c3++;
		}
	}
}
