package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.client.TargetResolver;
import com.melnera.sketcher.common.Layer2;
import com.melnera.sketcher.common.Log;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

import javax.swing.SwingUtilities;

/**
 * The canvas size, sent by the server at sign-in: two 4-byte ints, width and height.
 */
public class CanvasCommand implements TargetResolver
{
	//{{{ Variable definitions
	int width;
	int height;
	//}}}
	
	//{{{ Constructors
	public CanvasCommand() { }
	
	public CanvasCommand(int width, int height)
	{
		this.width = width;
		this.height = height;
	} //}}}

	//{{{ resolve() method
	public final int resolve(ClientConnectionThread client, Layer2 player)
	{
		// The window builds its view of the new canvas, so this runs on the event thread, and
		// the commands after it wait until the canvas exists.
		try {
			SwingUtilities.invokeAndWait(new CreateCanvasTask(this, client));
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the code above still sees the interrupt.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			// Errors inside the task are logged, not rethrown, so command handling goes on.
			Log.logThrowable(e.getCause());
		}
		return 0;
	} //}}}

	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		// Must read in the order write puts them: width, then height, each 4 bytes in the buffer's
		// byte order.
		width = buffer.getInt();
		height = buffer.getInt();
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		buffer.putInt(width);
		buffer.putInt(height);
	} //}}}
}
