/*
 * Carries one flag that resolve() applies to the client's data connection, unless the player is
 * signed out or a viewer. It returns 2 after applying the flag and 0 when it ignores it.
 */
package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer2;

import java.nio.ByteBuffer;

public class VoiceCommand implements TargetResolver
{
	//{{{ Variable definitions
	private boolean enabled;
	//}}}
	
	//{{{ VoiceCommand constructor
	public VoiceCommand()
	{
	}
	//}}}

	//{{{ VoiceCommand constructor
	public VoiceCommand(boolean enabled)
	{
		this.enabled = enabled;
	}
	//}}}
	
	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		// Signed-out? bail out
		if (player == null)
			return 0;

		// Player locked? bail out
		if (player.isViewer())
			return 0;

		client.setDataConnected(enabled);

		return 2;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		// Any non-zero byte reads as true; write() sends 0xFF for true.
		enabled = (buffer.get() != 0 ? true : false);
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		buffer.put((byte)(enabled ? 0xFF : 0x00));
	} //}}}
}
