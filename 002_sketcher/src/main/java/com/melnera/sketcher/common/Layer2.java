package com.melnera.sketcher.common;

import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.LinkedList;

/**
 * A user in the drawing room, as the client sees it.
 */
public final class Layer2 implements Comparable<Layer2>
{
	// Identity
	private String name;
	private boolean viewer;
	
	// Strokes
	private WeakReference<Layer> layerRef = new WeakReference<Layer>(null);
	private Layer phantomLayer;
	private BrushSettings brush;
	private int color = 0;
	private StrokePoint cursor = new StrokePoint(0.0f, 0.0f);
	private Deque<AttachmentHolder> undoDeque = new LinkedList<AttachmentHolder>();
	/**
	 * The name tag starts with every field at Short.MAX_VALUE until setTag is called.
	 */
	private Rectangle tag = new Rectangle(Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE);
	
	
	/**
	 * Creates a new user without a name.
	 */
	public Layer2()
	{
		// Each user creates its own phantom layer at construction time.
		phantomLayer = new TileLayer("Phantom Layer");
	}
	
	/**
	 * Creates a new user with the specified name.
	 * @param name	The name of the user.
	 */
	public Layer2(String name)
	{
		this.name = name;
		phantomLayer = new TileLayer(name+" Phantom Layer");
	}
	
	
	public final String getName()
	{
		return name;
	}
	
	public final void setLayer(Layer layer)
	{
		// The layer is held weakly, so getLayer returns null once no strong reference remains.
		layerRef = new WeakReference<Layer>(layer);
	}
	
	public final Layer getLayer()
	{
		return layerRef.get();
	}
	
	public final void setBrush(BrushSettings brush)
	{
		this.brush = brush;
	}
	
	public final BrushSettings getBrush()
	{
		return brush;
	}
	
	public final void setColor(int color)
	{
		this.color = color;
	}
	
	public final int getColor()
	{
		return color;
	}
	
	public final void setCursor(StrokePoint cursor)
	{
		this.cursor = cursor;
	}
	
	public final StrokePoint getCursor()
	{
		return cursor;
	}
	
	public final void setTag(Rectangle tag)
	{
		this.tag = tag;
	}
	
	public final Rectangle getTag()
	{
		return tag;
	}
	
	public final Layer getPhantomLayer()
	{
		return phantomLayer;
	}
	
	public final Deque<AttachmentHolder> getUndoDeque()
	{
		return undoDeque;
	}
	
	public final void setViewer(boolean viewer)
	{
		this.viewer = viewer;
	}
	
	public final boolean isViewer()
	{
		return viewer;
	}

	
	/**
	 * Ordering is by name only; a user built without a name has a null name and throws here.
	 */
	public final int compareTo(Layer2 other)
	{
		return name.compareTo(other.name);
	}
}
