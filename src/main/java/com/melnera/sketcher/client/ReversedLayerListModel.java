/*
 * List model that shows layer names in the reverse of the array's order.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.common.Layer;

import javax.swing.AbstractListModel;

final class ReversedLayerListModel
extends AbstractListModel
{
	private final Object[] items;

	ReversedLayerListModel(PaletteChangeListener ll, Object[] items)
	{
		this.items=items;
	}

	@Override
	public final int getSize()
	{
		return this.items.length;
	}

	@Override
	public final Object getElementAt(int index)
	{
		// Index 0 maps to the last item, e.g. with 3 items index 0 reads items[2]; each item must
		// be a Layer or the cast fails.
		Layer layer=(Layer)this.items[this.items.length-1-index];
		return layer.getName();
	}
}
