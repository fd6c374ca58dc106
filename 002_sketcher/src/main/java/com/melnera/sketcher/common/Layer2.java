package com.melnera.sketcher.common;

import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Fields for a layer.
 */
public final class Layer2 implements Comparable
{
	// Layer fields
	private String name;
	private boolean visible;
	
	// Strokes
	private WeakReference ownerRef = new WeakReference(null);
	private Layer phantomLayer;
	private BrushSettings mask;
	private int opacity = 0;
	private StrokePoint offset = new StrokePoint(0.0f, 0.0f);
	private Deque pending = new LinkedList();
	/**
	 * Bounds start with every field at Short.MAX_VALUE until setBounds is called.
	 */
	private Rectangle bounds = new Rectangle(Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE);
	
	
	/**
	 * Creates a new, empty Layer without a name.
	 */
	public Layer2()
	{
		new HashMap();
		// Each layer creates its own phantom layer at construction time.
		phantomLayer = new TileLayer("Phantom Layer");
	}
	
	/**
	 * Creates a new, empty Layer with the specified name.
	 * @param name	The name of the Layer.
	 */
	public Layer2(String name)
	{
		new HashMap();
		this.name = name;
		phantomLayer = new TileLayer(name+" Phantom Layer");
	}
	
	
	public final String getName()
	{
		return name;
	}
	
	public final void setOwner(Layer owner)
	{
		// The owner is held weakly, so getOwner returns null once no strong reference remains.
		ownerRef = new WeakReference(owner);
	}
	
	public final Layer getOwner()
	{
		return (Layer)ownerRef.get();
	}
	
	public final void setMask(BrushSettings mask)
	{
		this.mask = mask;
	}
	
	public final BrushSettings getMask()
	{
		return mask;
	}
	
	public final void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}
	
	public final int getOpacity()
	{
		return opacity;
	}
	
	public final void setOffset(StrokePoint offset)
	{
		this.offset = offset;
	}
	
	public final StrokePoint getOffset()
	{
		return offset;
	}
	
	public final void setBounds(Rectangle bounds)
	{
		this.bounds = bounds;
	}
	
	public final Rectangle getBounds()
	{
		return bounds;
	}
	
	public final Layer getPhantomLayer()
	{
		return phantomLayer;
	}
	
	public final Deque getPending()
	{
		return pending;
	}
	
	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public final boolean isVisible()
	{
		return visible;
	}

	
	/**
	 * Ordering is by name only; a layer built without a name has a null name and throws here.
	 */
	public final int compareTo(Object obj)
	{
		Layer2 layer1 = this;
		Layer2 layer2 = (Layer2)obj;
		String s = layer1.name;
		return s.compareTo(layer2.name);
	}
}
