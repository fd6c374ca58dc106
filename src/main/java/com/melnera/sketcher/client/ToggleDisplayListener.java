package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Ends the local drawing state of the document, so reading from the server goes on.
 */
final class ToggleDisplayListener
implements ActionListener
{
	private final ClientConnectionThread thread;

	ToggleDisplayListener(SketchCanvas canvas, ClientConnectionThread thread){this.thread=thread;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		this.thread.getDocument().setDirty(false);
	}
}
