/*
 * Runnable that replaces the client's current document with a new, empty Canvas sized by the
 * command's width and height, then logs it; the previous document is dropped, not merged.
 */
package com.melnera.sketcher.client.command;

import com.melnera.sketcher.client.ClientConnectionThread;
import com.melnera.sketcher.common.Canvas;
import com.melnera.sketcher.common.Log;

final class CreateCanvasTask implements Runnable 
{
	private CanvasCommand command;

	private final ClientConnectionThread context;
	
	CreateCanvasTask(CanvasCommand command, ClientConnectionThread context)
	{
		this.command = command;
		this.context = context;
	}

	public final void run() 
	{
		// Create a new canvas
		context.setDocument(new Canvas(command.width, command.height));
		Log.info("Created canvas.");
	}
}
