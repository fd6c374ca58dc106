package com.melnera.sketcher.common;

/**
 * Utilities for color calculations.
 */
public final class ColorUtils 
{
	private static int[] randomTable;
	private static int randomCounter;
	
	
	/**
	 * Fetches next value from a pre-calculated random table
	 * to avoid multiple excessive calls to Math.random.
	 * @return	Noise int value between 0 and 255.
	 */
	public static int nextNoise()
	{
		// Generate random table if necessary
		if(randomTable==null)
		{
			// The table is filled lazily on first call, and values repeat every 3079 calls.
			randomTable = new int[3079];
			for(int i = 0; i < randomTable.length; i++)
			{
				randomTable[i] = (int)Math.round(Math.random()*255);
			}
		}
		
		// Get pseudo random value
		randomCounter %= randomTable.length;
		return randomTable[randomCounter++];
	}
	
	/**
	 * Get the red component from a packed RGB(A) integer, strips out alpha.
	 * @param c	Packed RGB(A) integer.
	 * @return	The integer red component (0-255).
	 */
	public static int red(int c)
	{
		return c>>>16 & 0xFF;
	}
	
	/**
	 * Get the green component from a packed RGB(A) integer, strips out alpha.
	 * @param c	Packed RGB(A) integer.
	 * @return	The integer green component (0-255).
	 */
	public static int green(int c)
	{
		return c>>>8 & 0xFF;
	}
	
	/**
	 * Calculates a packed integer RGB color without alpha from integer components.
	 * @param r	The integer red component (0-255).
	 * @param g	The integer green component (0-255).
	 * @param b	The integer blue component (0-255).
	 * @return	A packed RGB color of (r, g, b).
	 */
	public static int rgb(int r, int g, int b)
	{
		return r<<16 | g<<8 | b;
	}
	
	/**
	 * Calculates a packed integer ARGB color from integer components.
	 * @param a	The integer alpha component (0-255).
	 * @param r	The integer red component (0-255).
	 * @param g	The integer green component (0-255).
	 * @param b	The integer blue component (0-255).
	 * @return	A packed ARGB color of (a, r, g, b).
	 */
	public static int argb(int a, int r, int g, int b)
	{
		// Components are not masked, so out-of-range values spill into neighbouring channels.
		return a<<24 | r<<16 | g<<8 | b;
	}
	
	/**
	 * Converts an sRGB component gamma to linear.
	 * @param s	Component value (0-255)
	 * @return	Gamma value (0-1).
	 */
	public static float srgbToLinear(float s)
	{
		s /= 255;
		// Inputs at or below 0.04045 after scaling use the linear segment; for example 10/255
		// gives about 0.003.
		return s<=0.04045 ? (float)(s/12.92) : (float)Math.pow((s+0.055f)/1.0549999997019768, 2.4f);
	}
	
	/**
	 * Converts a linear component gamma to sRGB.
	 * @param s	Gamma value (0-1).
	 * @return	Component value (0-255)
	 */
	public static int linearToSrgb(float s)
	{
		// Results are rounded but not clamped, so inputs outside 0 to 1 give values outside 0 to
		// 255.
		return Math.round(255*(s<=0.0031308 ? (float)(12.92*s) : 1.055f*(float)Math.pow(s, 1/2.4f)-0.055f));
	}
}
