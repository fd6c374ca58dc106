package com.melnera.sketcher.common;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Utility functions for streamable objects.
 * 
 */
public class StreamableUtils {
	/**
	 * Create new Streamable object from a stream of data in a ByteBuffer.
	 * 
	 * @param name
	 * @param in
	 * @return
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 */
	public static Streamable create(String name, ByteBuffer in) throws IOException, IllegalAccessException, ClassNotFoundException, InstantiationException {
		// The class is loaded without initialising it and must implement Streamable, or asSubclass
		// throws ClassCastException. It also needs the public no-arg constructor.
		Class<? extends Streamable> type = Class.forName(name, false, StreamableUtils.class.getClassLoader()).asSubclass(Streamable.class);
		Streamable streamable = type.newInstance();
		streamable.decode(in);
		return streamable;
	}
}
