package com.melnera.sketcher.common;

import java.nio.ByteBuffer;

/**
 * Streamable objects must be able to be written to and read from binary streams.  
 * 
 * Streamable objects must retain a public nullary (no arg) constructor.
 * 
 */
public interface Streamable {
	/**
	 * Encode this Streamable.
	 * 
	 * @param out
	 */
	void encode(ByteBuffer out);
	
	/**
	 * Decode the Streamable.
	 * 
	 * @param in
	 */
	void decode(ByteBuffer in);
}
