/*
 * A byte-buffer codable command that also computes an int from a connection thread and a user.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.common.ByteBufferCodec;
import com.melnera.sketcher.common.Layer2;

public interface TargetResolver
extends ByteBufferCodec
{
	public abstract int resolve(ClientConnectionThread thread, Layer2 user);
}
