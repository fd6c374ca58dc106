package com.melnera.sketcher.common.filter;

import com.melnera.sketcher.common.Pixels;

public class BlurFilter implements Filter {
	float xAlpha, xRed, xGreen, xBlue;
	float cutoff;
	float[] yAlpha, yRed, yGreen, yBlue;
	int width, height;
	int x, y;
	boolean xAlphaWait = false;	// true if last pixel in xBuffer are transparent.
	boolean[] yAlphaWait;		// true if previous pixels in yBuffer are transparent
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setParameterA(float value) {
		// Each step moves the running value this fraction of the way toward the input, so a value
		// of 4 gives 0.25.
		cutoff = 1f/value;
	}

	public void setParameterB(float value) {
	}

	public void setParameterC(float value) {
	}

	public int processPass1Pixel(int pixel) {
		float inAlpha = Pixels.getChannel0(pixel);
		float inRed = Pixels.getChannel1(pixel);
		float inGreen = Pixels.getChannel2(pixel);
		float inBlue = Pixels.getChannel3(pixel);
		float outAlpha, outRed, outGreen, outBlue;
		
		// append to x buffer
		if (x == 0) {
			// start of each line
			xAlpha = inAlpha;
			xRed = inRed;
			xGreen = inGreen;
			xBlue = inBlue;
		} else {

			// One-pole low-pass along the row. Alpha always follows, but color only follows opaque
			// samples.
			xAlpha += (inAlpha - xAlpha) * cutoff;
			if (inAlpha < 1) {
				// copy previous value if transparent
				xAlphaWait = true;
			} else {
				// transparent samples have no effect on color
				xAlphaWait = false;
				xRed += (inRed - xRed) * cutoff;
				xGreen += (inGreen - xGreen) * cutoff;
				xBlue += (inBlue - xBlue) * cutoff;
			}
		}
		
		// filter vertically against the y buffer
		if (y == 0) {
			// start of each column
			outAlpha = xAlpha;
			outRed = xRed;
			outGreen = xGreen;
			outBlue = xBlue;
		} else {
			// yAlpha etc. hold the previous row's output for this column, giving the same low-pass
			// vertically.
			outAlpha = yAlpha[x] + (xAlpha - yAlpha[x]) * cutoff;
			if (xAlpha < 1) {
				// copy previous value if transparent
				yAlphaWait[x] = true;
				// When the horizontal result is transparent, the column keeps its last color so
				// transparent pixels add no colour.
				outRed = yRed[x];
				outGreen = yGreen[x];
				outBlue = yBlue[x];
			} else {
				// transparent samples have no effect on color
				yAlphaWait[x] = false;
				outRed = yRed[x] + (xRed - yRed[x]) * cutoff;
				outGreen = yGreen[x] + (xGreen - yGreen[x]) * cutoff;
				outBlue = yBlue[x] + (xBlue - yBlue[x]) * cutoff;
			}
		}
		
		// save filtered values in y buffer
		yAlpha[x] = outAlpha;
		yRed[x] = outRed;
		yGreen[x] = outGreen;
		yBlue[x] = outBlue;
		
		// advance position
		x++;
		if (x == width) {
			x = 0;
			y++;
		}
		
		// Casts truncate toward zero.
		return Pixels.pack((int)outAlpha, (int)outRed, (int)outGreen, (int)outBlue);
	}

	public int processPass2Pixel(int pixel) {
		return processPass1Pixel(pixel);
	}

	public boolean isPass1ReadOnly() {
		return false;
	}

	public boolean hasPass2() {
		return true;
	}

	public boolean isPass2Reversed() {
		return true;
	}

	public void startPass1() {
		x = 0;
		y = 0;
		xAlpha = 0;
		xRed = 0;
		xGreen = 0;
		xBlue = 0;
		// The column buffers are sized from width, so setSize must come before startPass1.
		yAlpha = new float[width];
		yRed = new float[width];
		yGreen = new float[width];
		yBlue = new float[width];
		xAlphaWait = false;
		yAlphaWait = new boolean[width];
	}

	public void startPass2() {
		// Pass 2 runs the same filter from fresh state.
		startPass1();
	}

}
