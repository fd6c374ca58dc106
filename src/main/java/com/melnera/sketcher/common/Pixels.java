package com.melnera.sketcher.common;

/**
 * Pixel array functions.
 * 
 */
public class Pixels {
	private static final int RANDOM_SIZE = 3079; // Prime
	private static int[] randomNumbers;
	private static int randomCounter;
	
	
	/**
	 * Get a random grayscale value.
	 * 
	 * @return int random gray
	 */
	public static int random() {
		if (randomNumbers == null) {
			randomNumbers = new int[RANDOM_SIZE];
			
			for (int i = 0; i < RANDOM_SIZE; i++) {
				randomNumbers[i] = (int) Math.round(Math.random() * 255);
			}
		}
		
		// Values repeat cyclically every 3079 calls. The table and counter are static and
		// unsynchronised.
		randomCounter = randomCounter % RANDOM_SIZE;
		return randomNumbers[randomCounter++];
	}
	
	
	/**
	 * Linear interpolation between the destination and the source colors by alpha in range 0 -> 0xFF.
	 * 
	 * @param int destination color
	 * @param int source color
	 * @param int blend
	 * @return int color
	 */
	public static int lerp(final int destination, final int source, int alpha) {
		// Red and blue, and alpha and green, are each processed as two 8-bit lanes in one int. The
		// mask after adding back the destination drops any carry or borrow bits that run into the
		// other lane.
		final int destinationRB =  destination         & 0xFF00FF;
		final int destinationAG = (destination >>> 8)  & 0xFF00FF;
		final int sourceRB      =  source              & 0xFF00FF;
		final int sourceAG      = (source      >>> 8)  & 0xFF00FF;
		int deltaRB = sourceRB - destinationRB;
		int deltaAG = sourceAG - destinationAG;
		// alpha is expected in 0..255; larger values overflow into the neighbouring lane.
		deltaRB *= alpha;
		deltaAG *= alpha;
		deltaRB >>>= 8;
		deltaAG >>>= 8;
		final int RB =  (deltaRB + destinationRB)        & 0xFF00FF;
		final int AG = ((deltaAG + destinationAG) << 8) & 0xFF00FF00;
		return (RB | AG);
	}
	
	
	/**
	 * Get most significant 8 bits from pixel.
	 * 
	 * @param pixel
	 * @return
	 */
	public static int getChannel0(int pixel) {
		return pixel >>> 24;
	}
	
	
	/**
	 * Get second most significant 8 bits from pixel.
	 * 
	 * @param pixel
	 * @return
	 */
	public static int getChannel1(int pixel) {
		return (pixel >>> 16) & 255;
	}
	
	/**
	 * Get third most significant 8 bits from pixel.
	 * 
	 * @param pixel
	 * @return
	 */
	public static int getChannel2(int pixel) {
		return (pixel >>> 8) & 255;
	}
	
	
	/**
	 * Get least significant 8 bits from pixel.
	 * 
	 * @param pixel
	 * @return
	 */
	public static int getChannel3(int pixel) {
		return pixel & 255;
	}
	
	
	/**
	 * Strip the most significant 8 bits, thereby removing the alpha component from a packed pixel color.
	 * 
	 * @param pixel
	 * @return
	 */
	public static int stripChannel0(int pixel) {
		return pixel & 0xffffff;
	}
	
	
	/**
	 * Pack RGB into one pixel.
	 * 
	 * @param c1
	 * @param c2
	 * @param c3
	 * @return
	 */
	public static int pack(int c1, int c2, int c3) {
		// Channels are not masked, so callers must pass values in 0..255.
		return c1 << 16 | c2 << 8 | c3;
	}
	
	
	/**
	 * Pack channel 0 onto a 24-bit color.
	 * 
	 * @param c0
	 * @param color
	 * @return
	 */
	public static int pack(int c0, int color) {
		return c0 << 24 | color;
	}
	
	
	/**
	 * Pack four channels into one pixel.
	 * 
	 * @param c0
	 * @param c1
	 * @param c2
	 * @param c3
	 * @return
	 */
	public static int pack(int c0, int c1, int c2, int c3) {
		return c0 << 24 | c1 << 16 | c2 << 8 | c3;
	}

	
	private static final float GAMMA_OFFSET = 0.055f;
	
	/**
	 * sRGB Gamma decode.
	 * 
	 * @param v
	 * @return
	 */
	public static float gammaDecode(float v) {
		v /= 255f;
		
		// These are the standard sRGB piecewise curve thresholds. Decode takes 0..255 and returns
		// 0..1, while encode takes 0..1 and returns 0..255.
		if (v <= 0.04045) {
			v /= 12.92;
		}
		else {
			v = (float) Math.pow((v + GAMMA_OFFSET) / (double) (1 + GAMMA_OFFSET), 2.4f);
		}
		
		return v;
	}
	
	
	/**
	 * sRGB Gamma encode.
	 * 
	 * @param v
	 * @return
	 */
	public static int gammaEncode(float v) {
		if (v <= 0.0031308) {
			v *= 12.92;
		}
		else {
			v = (1 + GAMMA_OFFSET) * (float) Math.pow(v, 1 / 2.4f) - GAMMA_OFFSET;
		}
		
		return Math.round(v * 255);
	}
}
