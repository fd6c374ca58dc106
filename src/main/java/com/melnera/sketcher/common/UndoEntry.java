package com.melnera.sketcher.common;

import java.lang.ref.WeakReference;

/**
 * An entry in the Undo deque, tied to a Layer.
 * 
 */
public class UndoEntry {
	/**
	 * The layer is weakly held, so getLayer returns null once the layer is collected. It also
	 * throws NullPointerException if setLayer was never called.
	 */
	private WeakReference<Layer> layer;
	private UndoData undoData;
	
	public void setLayer(Layer layer) {
		this.layer = new WeakReference<Layer>(layer);
	}
	
	public Layer getLayer() {
		return layer.get();
	}

	public void setUndoData(UndoData undoData) {
		this.undoData = undoData;
	}
	
	public UndoData getUndoData() {
		return undoData;
	}
}
