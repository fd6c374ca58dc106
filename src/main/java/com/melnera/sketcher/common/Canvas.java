package com.melnera.sketcher.common;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

// A canvas holds a set of layers and notifies its observers of changes within each of its layers
public final class Canvas implements ImageObserver 
{
	//{{{ Variable definitions
	private int width, height;
	/**
	 * Package-private so CanvasChangeListener can read the layers directly.
	 */
	TwoWayHashMap<Integer, Layer> layers;
	/**
	 * Volatile, so a flag written on one thread is seen by readers on other threads.
	 */
	private volatile boolean dirty = false;
	private Set<ImageObserver> observers;
	//}}}
	
	//{{{ Canvas constructor
	public Canvas(int width, int height) {
		this.width = width;
		this.height = height;
		layers = new TwoWayHashMap<Integer, Layer>();
		// Each observer is held once and notified in the order it was added.
		observers = new LinkedHashSet<ImageObserver>();
		// The listener makes the canvas observe every layer whenever the layer map changes.
		layers.addChangeListener(new CanvasChangeListener(this));
	} //}}}

	//{{{ getWidth() method
	public final int getWidth()
	{
		return width;
	} //}}}
	
	//{{{ getHeight() method
	public final int getHeight()
	{
		return height;
	} //}}}
	
	//{{{ getLayers() method
	public final TwoWayHashMap<Integer, Layer> getLayers() {
		return layers;
	} //}}}
	
	//{{{ addObserver() method
	public final void addObserver(ImageObserver o)
	{
		observers.add(o);
	} //}}}
	
	//{{{ imageUpdate() method
	public final boolean imageUpdate(
			Image img,
			int flags,
			int x,
			int y,
			int width, int height) {
		// Adding an observer from inside this loop would throw ConcurrentModificationException.
		Iterator<ImageObserver> iterator = observers.iterator();
		while (iterator.hasNext()) {
			ImageObserver observer = iterator.next();
			observer.imageUpdate(img, flags, x, y, width, height);
		}
		// Always returns true, asking image producers to keep sending updates.
		return true;
	} //}}}
	
	//{{{ setDirty() method
	public final void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	} //}}}

	//{{{ isDirty() method
	public final boolean isDirty()
	{
		return dirty;
	} //}}}
}
