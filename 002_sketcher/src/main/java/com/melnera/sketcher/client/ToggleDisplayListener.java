package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Disables smoothing on the document whenever it fires.
 */
final class ToggleDisplayListener
implements ActionListener
{
	private final ClientConnectionThread thread;

	ToggleDisplayListener(SketchCanvas canvas, ClientConnectionThread thread){this.thread=thread;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		this.thread.getDocument().setSmoothingEnabled(false);
	}
}
