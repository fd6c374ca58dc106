/*
 * Contract for a pixel filter run in one or two passes, each opened by its start method before
 * pixels flow through it.
 */
package com.melnera.sketcher.common.filter;

public interface Filter {
	void setSize(int width, int height);
	void setParameterA(float value);
	void setParameterB(float value);
	void setParameterC(float value);
	boolean isPass1ReadOnly();
	boolean hasPass2();
	boolean isPass2Reversed();
	void startPass1();
	int processPass1Pixel(int pixel);
	void startPass2();
	int processPass2Pixel(int pixel);
}
