/*
 * Deletes the current user's active layer after confirmation. There is one dialog for any layer,
 * and a second one when the layer is not empty. It then queues a delete command identified by the
 * layer's key in the document.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.DeleteLayerCommand;
import com.melnera.sketcher.common.Layer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class DeleteLayerListener
implements ActionListener
{
	private MainWindow window;
	private final ClientConnectionThread thread;

	DeleteLayerListener(MainWindow window, ClientConnectionThread thread){this.window=window;this.thread=thread;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		// Nothing happens when there is no user or no active layer.
		if(this.thread.getConnection().getUser()==null || this.thread.getConnection().getUser().getLayer()==null)
			return;
		
		Layer layer=this.thread.getConnection().getUser().getLayer();
		int opt=JOptionPane.showConfirmDialog(this.window,"Really remove layer "+layer.getName()+"?","Confirm", JOptionPane.YES_NO_OPTION);
		
		if(opt!=JOptionPane.YES_OPTION)
			return;
		
		// An empty layer skips the second prompt.
		if(layer.isEmpty())
			;
		else
		{
			opt=JOptionPane.showConfirmDialog(this.window,"Layer "+layer.getName()+" is not empty! Are you absolutely sure?","Confirm", JOptionPane.YES_NO_OPTION);
			
			if(opt!=JOptionPane.YES_OPTION)
				return;
		}
		// getKeyForValue looks the layer up by value in the document's layer map to get the key
		// the command needs.
		this.thread.getConnection().getQueue().offer(new QueuedCommand(0, new DeleteLayerCommand(this.thread.getDocument().getLayers().getKeyForValue(layer))));
	}
}
