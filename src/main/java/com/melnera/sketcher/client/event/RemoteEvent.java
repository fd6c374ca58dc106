package com.melnera.sketcher.client.event;

/**
 * One event of the data connection: the user it came from, its type (110 a chunk of sound while
 * the user talks, 100 the end of the talk) and its bytes.
 */
public final class RemoteEvent
{
	//{{{ Variable definitions
	private final int userId;
	private final int type;
	private final byte[] data;
	//}}}

	public RemoteEvent(int userId, int type, byte[] data)
	{
		this.userId = userId;
		this.type = type;
		// The array is stored as given and getData returns that same array, so changes made
		// through either show in the other.
		this.data = data;
	}

	public final int getUserId()
	{
		return userId;
	}

	public final int getType()
	{
		return type;
	}

	public final byte[] getData()
	{
		return data;
	}
}
