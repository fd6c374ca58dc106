/*
 * Asks for a layer name and queues a layer creation command with it.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.CreateLayerCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class NewLayerListener
implements ActionListener
{
	private final ClientConnectionThread thread;

	NewLayerListener(MainWindow mw, ClientConnectionThread thread){this.thread=thread;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		String name=JOptionPane.showInputDialog("Name of new layer:");

		// Cancelling the dialog gives null, which stops here.
		if(name==null)
			return;

		name=name.trim();

		// Names that are blank after trimming are rejected, so "   " creates nothing.
		if(name.length()==0)
			return;

		this.thread.getConnection().getQueue().offer(new QueuedCommand(0, new CreateLayerCommand(0, 1, name)));
	}
}
