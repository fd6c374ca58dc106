package com.melnera.sketcher.common.filter;

/**
 * A pixel manipulator.
 */
public interface PixelFilter
{
	public void setSize(int width, int height);
	
	/**
	 * Sets the strength of the filter.
	 * @param s	Strength of the filter.
	 */
	public void setStrength(float s);
	
	/**
	 * When true, callers feed every pixel to processPixel and call finish before mapPixel.
	 */
	public boolean needsPrepass();
	
	public boolean isStreaming();
	
	public void reset();
	
	public int processPixel(int pixel);
	
	public void finish();
	
	public int mapPixel(int pixel);
}
