/*
 * Stretches image contrast in two passes. Pass 1 only reads pixels, counting those with alpha
 * above zero into an alpha histogram and a luminance histogram. startPass2 trims up to the
 * fractions set by parameters A and B from each end of both histograms to find black and white
 * points. Pass 2 then remaps alpha with its own points, and red, green and blue with the shared
 * luminance points. Calls must go startPass1, then the pass-1 pixels, then startPass2, then the
 * pass-2 pixels, since the histograms are created only in startPass1.
 */
package com.melnera.sketcher.common.filter;

import com.melnera.sketcher.common.Pixels;

public class AutoContrastFilter implements Filter {
	/**
	 * Counts indexed by alpha or by luminance from 0 to 255, rebuilt by each startPass1.
	 */
	int[] alphaHistogram;
	int[] colorHistogram;
	
	int alphaBlackPoint;
	int alphaWhitePoint;
	int colorBlackPoint;
	int colorWhitePoint;
	
	int totalPixels;
	
	int alphaRange;
	int colorRange;
	
	/**
	 * Fractions of counted pixels that may be clipped to black (parameter A) or to white
	 * (parameter B).
	 */
	float maxBlackFraction;
	float maxWhiteFraction;
	
	public void setSize(int width, int height) {
	}

	public void setParameterA(float value) {
		maxBlackFraction = value;
	}

	public void setParameterB(float value) {
		maxWhiteFraction = value;
	}

	public void setParameterC(float value) {
	}

	public int processPass1Pixel(int pixel) {
		int alpha = Pixels.getChannel0(pixel);
		// Fully transparent pixels are skipped, so they don't count toward totalPixels and
		// alphaHistogram[0] stays zero.
		if (alpha > 0) {
			alphaHistogram[alpha]++;
			// Weights red, green and blue 1:2:1 and divides by 4 with the shift, so 0–255 inputs
			// index the 256-entry histogram; for example (100 + 400 + 60) >> 2 = 140.
			int lum = (Pixels.getChannel1(pixel) + (Pixels.getChannel2(pixel) << 1) + Pixels.getChannel3(pixel)) >> 2;
			colorHistogram[lum]++;
			totalPixels++;
		}
		return pixel;
	}

	public int processPass2Pixel(int pixel) {
		// Shifts by the black point, scales so the white point reaches 255, and clamps. With black
		// 3 and range 200, the value 103 maps to 100*255/200 = 127, and values under 3 give 0.
		int alpha = Math.min(255, Math.max(0, Pixels.getChannel0(pixel)-alphaBlackPoint)*255/alphaRange);
		int red = Math.min(255, Math.max(0, Pixels.getChannel1(pixel)-colorBlackPoint)*255/colorRange);
		int green = Math.min(255, Math.max(0, Pixels.getChannel2(pixel)-colorBlackPoint)*255/colorRange);
		int blue = Math.min(255, Math.max(0, Pixels.getChannel3(pixel)-colorBlackPoint)*255/colorRange);
		return Pixels.pack(alpha, red, green, blue);
	}

	public boolean isPass1ReadOnly() {
		return true;
	}

	public boolean hasPass2() {
		return true;
	}

	public boolean isPass2Reversed() {
		return false;
	}

	public void startPass1() {
		totalPixels = 0;
		alphaHistogram = new int[256];
		colorHistogram = new int[256];
	}

	public void startPass2() {
		// The ceiling lets any nonzero fraction clip at least one pixel; 0.01 of 1000 pixels gives
		// 10.
		int maxBlackPixels = (int)Math.ceil(maxBlackFraction*totalPixels);
		int maxWhitePixels = (int)Math.ceil(maxWhiteFraction*totalPixels);
		
		// calculate the alpha channel
		int pixelsInTail = 0;
		alphaBlackPoint = 0;
		// Adds bins while the tail stays within the limit. With bins 3, 4, 2, 5 and a limit of 10,
		// the loop stops at index 3 (sum 9, the next bin would make 14).
		while (alphaBlackPoint < alphaHistogram.length && pixelsInTail + alphaHistogram[alphaBlackPoint] <= maxBlackPixels) {
			pixelsInTail += alphaHistogram[alphaBlackPoint++];
		}
		
		pixelsInTail = 0;
		alphaWhitePoint = alphaHistogram.length-1;
		while (alphaWhitePoint >= 0 && pixelsInTail + alphaHistogram[alphaWhitePoint] <= maxWhitePixels) {
			pixelsInTail += alphaHistogram[alphaWhitePoint--];
		}
		
		System.err.println("alphaBlackPoint = " + alphaBlackPoint);
		System.err.println("alphaWhitePoint = " + alphaWhitePoint);
		
		alphaRange = alphaWhitePoint - alphaBlackPoint;
		// An empty image runs both loops off the ends (256 and -1), so the range is negative and
		// this resets to the identity mapping.
		if (alphaRange <= 0) {
			alphaBlackPoint = 0;
			alphaWhitePoint = 255;
			alphaRange = 255;
		}
		
		// calculate the color channels (they all share the same curve)
		pixelsInTail = 0;
		colorBlackPoint = 0;
		while (colorBlackPoint < colorHistogram.length && pixelsInTail + colorHistogram[colorBlackPoint] <= maxBlackPixels) {
			pixelsInTail += colorHistogram[colorBlackPoint++];
		}
		
		pixelsInTail = 0;
		colorWhitePoint = colorHistogram.length-1;
		while (colorWhitePoint >= 0 && pixelsInTail + colorHistogram[colorWhitePoint] <= maxWhitePixels) {
			pixelsInTail += colorHistogram[colorWhitePoint--];
		}
		
		System.err.println("colorBlackPoint = " + colorBlackPoint);
		System.err.println("colorWhitePoint = " + colorWhitePoint);

		colorRange = colorWhitePoint - colorBlackPoint;
		if (colorRange <= 0) {
			colorBlackPoint = 0;
			colorWhitePoint = 255;
			colorRange = 255;
		}
	}


}
