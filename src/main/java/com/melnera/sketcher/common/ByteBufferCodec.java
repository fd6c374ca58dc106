package com.melnera.sketcher.common;

import java.nio.ByteBuffer;

/**
 * Reads and writes an object from and to a ByteBuffer.
 */
public interface ByteBufferCodec 
{
	/**
	 * Read data from a ByteBuffer to fill this object.
	 */
	public void read(ByteBuffer buffer);

	/**
	 * Write data from this object to a ByteBuffer.
	 */
	public void write(ByteBuffer buffer);
}
