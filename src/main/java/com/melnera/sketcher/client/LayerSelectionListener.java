/*
 * Turns a row selection in the layer list into a SetLayerCommand on the workspace queue, mapping
 * the list row back to a layer key.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetLayerCommand;
import com.melnera.sketcher.common.Canvas;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class LayerSelectionListener implements ListSelectionListener {
	private MainWindow window;
	private final Canvas layers;
	
	LayerSelectionListener(MainWindow window, Canvas layers) {
		this.window = window;
		this.layers = layers;
	}
	
	@Override
	public final void valueChanged(ListSelectionEvent event) {
		// Returns early while window.suppressSelection is set, so selection changes made with that
		// flag on queue no command.
		if (window.suppressSelection) {
			return;
		}
		
		final JList list;
		
		list = (JList)event.getSource();
		
		final Object[] layerKeys;
		
		layerKeys = layers.getLayers().keySet().toArray();
		
		// The list shows layers in reverse order of the layer map
		if (list.getSelectedIndex() != -1) {
			// With four layer keys, row 0 maps to key index 3 and row 3 to key index 0. The keys
			// are cast to Integer.
			window.workspace.getCommandQueue().offer(new QueuedCommand(0, new SetLayerCommand((Integer)layerKeys[layerKeys.length - 1 - list.getSelectedIndex()])));
		}
	}
}
