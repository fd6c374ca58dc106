/*
 * Queues an undo command on the command queue, but only while no mouse button is held on the
 * canvas, so undo is ignored during a press or drag.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.UndoCommand;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;

final class UndoAction
extends AbstractAction
{
	private SketchCanvas canvas;
	private final ClientConnectionThread thread;

	UndoAction(SketchCanvas canvas, ClientConnectionThread thread)
	{
		this.canvas=canvas;
		this.thread=thread;
	}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		if(this.canvas.pressedButton!=MouseEvent.NOBUTTON)
			return;

		this.thread.getCommandQueue().offer(new QueuedCommand(0, new UndoCommand()));
	}
}
