package com.melnera.sketcher.common.filter;

import com.melnera.sketcher.common.ColorUtils;

/**
 * A PixelFilter that stretches alpha and color values after clipping a fraction of the darkest pixels.
 */
public class AutoContrastFilter implements PixelFilter
{
	private int[] alphaHistogram;
	private int[] colorHistogram;
	
	private int alphaBlack;
	private int alphaWhite;
	private int alphaRange;
	private int colorBlack;
	private int colorWhite;
	private int colorRange;
	private int total;
	private float clipRatio;
	
	
	public final void setSize(int width, int height)
	{
		// Ignore silently
	}
	
	public final void setStrength(float strength)
	{
		clipRatio = strength;
	}
	
	public final boolean needsPrepass()
	{
		return true;
	}
	
	public final boolean isStreaming()
	{
		return false;
	}
	
	public final void reset()
	{
		total = 0;
		alphaHistogram = new int[256];
		colorHistogram = new int[256];
	}
	
	public final int processPixel(int c)
	{
		int c0 = c;
		int a = c >>> 24;
		// Fully transparent pixels are not counted in either histogram or the total.
		if(a>0)
		{
			alphaHistogram[a]++;
			// Brightness is weighted as (r + 2g + b) / 4, which stays within 0 to 255.
			colorHistogram[(ColorUtils.red(c)+(ColorUtils.green(c)<<1)+(c & 0xFF))>>2]++;
			total++;
		}
		return c;
	}
	
	public final void finish()
	{
		// Example: clip ratio 0.05 with 1000 opaque pixels lets up to 50 of the lowest values be
		// clipped.
		int deadCapacity = (int)Math.ceil(clipRatio*total);
		// The white end clips nothing, so the white points stop at the highest occupied bin.
		int overCapacity = (int)Math.ceil(0*total);
		int total = 0;
		
		// Find alpha black point
		alphaBlack = 0;
		while(alphaBlack < alphaHistogram.length && total+alphaHistogram[alphaBlack]<=deadCapacity)
		{
			total += alphaHistogram[alphaBlack++];
		}
		
		// Find alpha white point
		alphaWhite = alphaHistogram.length-1;
		total = 0;
		while(alphaWhite >= 0 && total+alphaHistogram[alphaWhite]<=overCapacity)
		{
			total += alphaHistogram[alphaWhite--];
		}
		System.err.println("alphaBlackPoint = "+alphaBlack);
		System.err.println("alphaWhitePoint = "+alphaWhite);
		alphaRange = alphaWhite-alphaBlack;
		// An empty or single-value histogram falls back to the identity mapping, which also avoids
		// dividing by zero.
		if(alphaRange<=0)
		{
			alphaBlack = 0;
			alphaWhite = 255;
			alphaRange = 255;
		}
		
		// Find color black point
		colorBlack = 0;
		total = 0;
		while(colorBlack < colorHistogram.length && total+colorHistogram[colorBlack]<=deadCapacity)
		{
			total += colorHistogram[colorBlack++];
		}
		
		// Find color white point
		colorWhite = colorHistogram.length-1;
		total = 0;
		while(colorWhite >= 0 && total+colorHistogram[colorWhite]<=overCapacity)
		{
			total += colorHistogram[colorWhite--];
		}
		System.err.println("colorBlackPoint = "+colorBlack);
		System.err.println("colorWhitePoint = "+colorWhite);
		colorRange = colorWhite-colorBlack;
		if(colorRange<=0)
		{
			colorBlack = 0;
			colorWhite = 255;
			colorRange = 255;
		}
	}
	
	public final int mapPixel(int c)
	{
		int c0 = c;
		// Example: black point 20 and range 200 map 120 to 127.
		int a = Math.min(255, Math.max(0, (c>>>24)-alphaBlack)*255/alphaRange);
		int r = Math.min(255, Math.max(0, ColorUtils.red(c)-colorBlack)*255/colorRange);
		int g = Math.min(255, Math.max(0, ColorUtils.green(c)-colorBlack)*255/colorRange);
		return ColorUtils.argb(
			a,
			r,
			g,
			Math.min(255, Math.max(0, (c & 0xFF)-colorBlack)*255/colorRange)
		);
	}
}
