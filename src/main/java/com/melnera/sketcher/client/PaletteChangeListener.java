package com.melnera.sketcher.client;

import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.TwoWayHashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Rebuilds the layer list model whenever the layer map changes.
 */
final class PaletteChangeListener
implements ChangeListener
{
	private MainWindow window;

	PaletteChangeListener(MainWindow window){this.window=window;}
	@Override
	public final void stateChanged(ChangeEvent e)
	{
		// The event source must be a TwoWayHashMap of Integer to Layer, or the cast fails.
		TwoWayHashMap<Integer,Layer> palette=(TwoWayHashMap<Integer,Layer>)e.getSource();
		// The model gets a new array of the current layers, so later map changes need another
		// event.
		ReversedLayerListModel newModel=new ReversedLayerListModel(this, palette.values().toArray());

		this.window.layerList.setModel(newModel);
		this.window.layerList.invalidate();
	}
}
