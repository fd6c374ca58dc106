/*
 * A 32x32 ARGB pixel block whose pixels array is the image's own backing store, so blendPixel()
 * writes show in getImage() at once. Serialization keeps only the pixel ints and rebuilds the
 * image on read, and the encoded bytes come back null.
 */
package com.melnera.sketcher.common;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class Tile implements Serializable
{
	// An image does not serialize, so writeObject() stores the pixels alone.
	private transient BufferedImage image;
	private transient int[] pixels;
	/**
	 * The packed bytes of these pixels, or null once the pixels change.
	 */
	private transient byte[] encoded;
	
	public Tile()
	{
		// Our tiles are 32x32
		image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		pixels = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
	}
	
	public Tile(Tile copyFrom)
	{
		image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		// The copy owns a separate raster; the encoded bytes are not carried over.
		copyFrom.image.copyData(image.getRaster());
		pixels = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
	}

	public final void blendPixel(
		int offsetX, int offsetY,
		int pixelColor, int pixelAlpha,
		int maxAlpha)
	{
		// Row-major index x + y * 32, so (3, 2) is 67.
		int offset = (offsetY << 5) + offsetX;

		int bufferColor = pixels[offset];
		int bufferAlpha = bufferColor >>> 24;

		int resultAlphaDivisor, resultAlpha;
		
		// pixelAlpha is scaled by 255, so it ranges from 0 to 255 * 255.
		int incomingAlpha = pixelAlpha / 255;

		// A pixelAlpha below 255 rounds down to zero and leaves the pixel untouched.
		if(incomingAlpha > 0)
		{
			if(incomingAlpha == 255)
			{
				// Opaque. Set directly.
				pixels[offset] = (255 << 24) | pixelColor;
			} else if (bufferAlpha == 0)
			{
				// Buffer is transparent. Set directly. Dither a bit to avoid edge artifacts.
				resultAlpha = (incomingAlpha & (~1)) | (pixelAlpha % 255 > ColorUtils.nextNoise() ? 1 : 0);
				// pixelColor must hold only RGB bits, since it is ORed with the alpha byte. For
				// pixelAlpha 25600, incomingAlpha is 100 and the remainder 100 decides between 100
				// and 101.
				pixels[offset] = (resultAlpha) << 24 | pixelColor;
			} else
			{
				// General case.
				
				if(bufferAlpha == 255)
				{
					resultAlpha = 255;
					// Zero is never divided by, because a resultAlpha of 255 takes the branches
					// that divide by 255 * 255.
					resultAlphaDivisor = 0;
				} else
				{
					// Source-over alpha scaled by 255, capped at maxAlpha and never below the
					// alpha already present. With bufferAlpha 128, pixelAlpha 32640 and maxAlpha
					// 255 it is 32640 + 128 * 32385 / 255 = 48896, so resultAlpha is 190 or 191.
					resultAlphaDivisor = Math.max(bufferAlpha * 255, Math.min(maxAlpha * 255, pixelAlpha + bufferAlpha * (255 * 255 - pixelAlpha) / 255));
					
					// Dither resultAlpha to avoid pixel patterns caused by quantization
					resultAlpha = ((resultAlphaDivisor / 255) & (~1)) | (resultAlphaDivisor % 255 > ColorUtils.nextNoise() ? 1 : 0);
				}
				
				if(pixelColor == (bufferColor & 0xFFFFFF))
				{
					if(resultAlpha == 255)
					{
						pixels[offset] = (255 << 24) | pixelColor;
					} else
					{
						pixels[offset] = ( resultAlpha << 24) | pixelColor;
					}
				} else
				{
					int r1 = ColorUtils.red(bufferColor);
					int g1 = ColorUtils.green(bufferColor);
					int b1 = bufferColor & 0xFF;
					
					int r2 = ColorUtils.red(pixelColor);
					int g2 = ColorUtils.green(pixelColor);
					int b2 = pixelColor & 0xFF;
					
					if(resultAlpha == 255)
					{
						int r = (r1 + (r2 - r1) * pixelAlpha / (255 * 255));
						int g = (g1 + (g2 - g1) * pixelAlpha / (255 * 255));
						int b = (b1 + (b2 - b1) * pixelAlpha / (255 * 255));
						pixels[offset] = ColorUtils.argb(255, r, g, b);
					} else
					{
						// pixelAlpha / resultAlphaDivisor is the new paint's share of the result,
						// so each channel moves that far from the old value toward the new one.
						int r = (r1 + (r2 - r1) * pixelAlpha / resultAlphaDivisor);
						int g = (g1 + (g2 - g1) * pixelAlpha / resultAlphaDivisor);
						int b = (b1 + (b2 - b1) * pixelAlpha / resultAlphaDivisor);
						
						pixels[offset] = ColorUtils.argb(resultAlpha, r, g, b);
					}
				}
			}
		}
	}
	
	public final BufferedImage getImage()
	{
		return image;
	}
	
	public final int[] getPixels()
	{
		return pixels;
	}

	public final byte[] getEncoded()
	{
		return encoded;
	}
	
	public final void setEncoded(byte[] encoded)
	{
		this.encoded = encoded;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(pixels);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		int[] stored = (int[])in.readObject();
		image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		pixels = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		// stored must hold at least 1024 ints or arraycopy throws.
		System.arraycopy(stored, 0, pixels, 0, pixels.length);
	}
}
