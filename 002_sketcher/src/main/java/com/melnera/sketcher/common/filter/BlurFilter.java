package com.melnera.sketcher.common.filter;

import com.melnera.sketcher.common.ColorUtils;

/**
 * A PixelFilter that blurs edges and strokes in an image.
 */
public class BlurFilter implements PixelFilter
{
	private int window;
	private float smoothing;
	private float[] ringAlpha;
	private float[] ringRed;
	private float[] ringGreen;
	private float[] ringBlue;
	private float smoothAlpha;
	private float smoothRed;
	private float smoothGreen;
	private float smoothBlue;
	private int i;
	private int k;
	private boolean[] primed;
	
	
	public final void setSize(int width, int height)
	{
		// The window is the row width; each ring slot holds the previous row's value at the same
		// column.
		window = width;
	}
	
	public final void setStrength(float strength)
	{
		// A strength of 1 gives no smoothing; larger strengths give smaller steps. A strength of
		// zero gives an infinite step.
		smoothing = 1/strength;
	}
	
	public final int processPixel(int c)
	{
		int c0 = c;
		float a = c >>> 24;
		float r = ColorUtils.red(c);
		float g = ColorUtils.green(c);
		float b = c & 0xFF;
		// The first pixel of each row restarts the horizontal smoothing instead of carrying over
		// from the previous row's end.
		if(i==0)
		{
			smoothAlpha = a;
			smoothRed = r;
			smoothGreen = g;
			smoothBlue = b;
		}
		else
		{
			smoothAlpha += (a-smoothAlpha)*smoothing;
			// Colors are not smoothed toward fully transparent pixels
			if(a>=1)
			{
				smoothRed += (r-smoothRed)*smoothing;
				smoothGreen += (g-smoothGreen)*smoothing;
				smoothBlue += (b-smoothBlue)*smoothing;
			}
		}
		
		float finalGreen;
		float finalBlue;
		float finalAlpha;
		float finalRed;
		// On the first row there is no previous row to blend with, so the horizontal result is
		// used alone.
		if(k==0)
		{
			finalAlpha = smoothAlpha;
			finalRed = smoothRed;
			finalGreen = smoothGreen;
			finalBlue = smoothBlue;
		}
		else
		{
			finalAlpha = ringAlpha[i]+(smoothAlpha-ringAlpha[i])*smoothing;
			// Transparent pixels keep the color of the previous row
			if(smoothAlpha<1)
			{
				primed[i] = true;
				finalRed = ringRed[i];
				finalGreen = ringGreen[i];
				finalBlue = ringBlue[i];
			}
			else
			{
				primed[i] = false;
				finalRed = ringRed[i]+(smoothRed-ringRed[i])*smoothing;
				finalGreen = ringGreen[i]+(smoothGreen-ringGreen[i])*smoothing;
				finalBlue = ringBlue[i]+(smoothBlue-ringBlue[i])*smoothing;
			}
		}
		
		// Advance
		ringAlpha[i] = finalAlpha;
		ringRed[i] = finalRed;
		ringGreen[i] = finalGreen;
		ringBlue[i] = finalBlue;
		i++;
		if(i==window)
		{
			i = 0;
			k++;
		}
		
		// Return smoothed color
		return ColorUtils.argb(
			(int)finalAlpha,
			(int)finalRed,
			(int)finalGreen,
			(int)finalBlue
		);
	}
	
	/**
	 * Mapping runs the same stateful pass, so pixels must arrive in row order after reset.
	 */
	public final int mapPixel(int c)
	{
		return processPixel(c);
	}
	
	public final boolean needsPrepass()
	{
		return false;
	}
	
	public final boolean isStreaming()
	{
		return true;
	}
	
	public final void reset()
	{
		i = 0;
		k = 0;
		smoothAlpha = 0;
		smoothRed = 0;
		smoothGreen = 0;
		smoothBlue = 0;
		// reset must follow setSize, since the ring arrays take their length from the window.
		ringAlpha = new float[window];
		ringRed = new float[window];
		ringGreen = new float[window];
		ringBlue = new float[window];
		primed = new boolean[window];
	}
	
	public final void finish()
	{
		reset();
	}
}
