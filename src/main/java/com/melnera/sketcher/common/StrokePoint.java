/*
 * A float 2D point with an integer pressure, written and read as 12 bytes: the x and y floats,
 * then the pressure int.
 */
package com.melnera.sketcher.common;

import java.awt.geom.Point2D;
import java.nio.ByteBuffer;

public final class StrokePoint extends Point2D.Float implements ByteBufferCodec
{
	public int pressure;
	
	public StrokePoint()
	{
		pressure = 0;
	}
	
	public StrokePoint(float x, float y)
	{
		super(x, y);
	}
	
	public StrokePoint(float x, float y, int pointerPressure)
	{
		this.x = x;
		this.y = y;
		this.pressure = pointerPressure;
	}

	// Offset to the given point, with the average pressure of both
	public final StrokePoint delta(StrokePoint previous)
	{
		// Returns previous minus this; + binds tighter than >>, so pressure is (a + b) >> 1. For
		// this (10,5,100) and previous (14,2,61) the result is (4,-3,80).
		return new StrokePoint(previous.x - this.x,
			previous.y - this.y,
			previous.pressure + this.pressure >> 1);
	}

	//{{{ read() method
	public final void read(ByteBuffer buffer) 
	{
		x = buffer.getFloat();
		y = buffer.getFloat();
		pressure = buffer.getInt();
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer) 
	{
		buffer.putFloat(x);
		buffer.putFloat(y);
		buffer.putInt(pressure);
	} //}}}
	
	//{{{ clone() method
	@Override
	public final Object clone() {
		return new StrokePoint(x, y, pressure);
	} //}}}
}
