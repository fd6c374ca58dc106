package com.melnera.sketcher.common;

import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The per-client user representation.
 * 
 */
public class User implements Comparable<User> {
	
	// Identity
	private String name;
	private boolean viewer;
	
	// Current layer, weakly referenced.
	private WeakReference<Layer> layer = new WeakReference<Layer>(null);
	
	// Dependent real-time updated visual representations.
	private Layer phantomLayer;
	
	// Recorded user input elements.
	private BrushSettings brush;
	private int color = 0;
	private StrokePoint cursor = new StrokePoint(0.0F, 0.0F);
	
	// Undoable user Layer / BitmapLayer input/interaction entries.
	private Deque<UndoEntry> undoDeque = new LinkedList<UndoEntry>();

	// User tag rectangle. It starts far off-canvas at Short.MAX_VALUE on all sides until setTag
	// replaces it.
	private Rectangle tag = new Rectangle(Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE);
	
	// Named attributes.
	private Map<String, Object> attributes = new HashMap<String, Object>();
	
	
	public User() {
		super();
		phantomLayer = new BitmapLayer("Phantom Layer");
	}
	
	public User(String name) {
		super();
		this.name = name;
		// The phantom layer name is built from name at construction and does not follow later
		// setName calls.
		phantomLayer = new BitmapLayer(name + " Phantom Layer");
	}
	
	@Override
	public int compareTo(User o) {
		// The no-arg constructor leaves name null, so comparing such a user throws
		// NullPointerException.
		return getName().compareTo(o.getName());
	}
	
	
	/**
	 * O: Set the name.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * O: Get the name.
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * U/M: Set the layer.
	 * 
	 * @param layer
	 */
	public void setLayer(Layer layer) {
		this.layer = new WeakReference<Layer>(layer);
	}
	
	/**
	 * U/M: Get the layer.
	 * 
	 * @return layer
	 */
	public Layer getLayer() {
		return layer.get();
	}
	
	
	/**
	 * U/M: Set the brush.
	 * 
	 * @param brush
	 */
	public void setBrush(BrushSettings brush) {
		this.brush = brush;
	}
	
	/**
	 * U/M: Get the brush.
	 * 
	 * @return brush
	 */
	public BrushSettings getBrush() {
		return brush;
	}
	
	
	/**
	 * U/M: Set the color.
	 * 
	 * @param color
	 */
	public void setColor(int color) {
		this.color = color;
	}
	
	/**
	 * U/M: Get the color.
	 * 
	 * @return color
	 */
	public int getColor() {
		return color;
	}
	
	
	/**
	 * U/M: Set the cursor input.
	 * 
	 * @param cursor
	 */
	public void setCursor(StrokePoint cursor) {
		this.cursor = cursor;
	}
	
	/**
	 * U/M: Get the cursor input.
	 * 
	 * @return
	 */
	public StrokePoint getCursor() {
		return cursor;
	}
	
	
	/**
	 * Set the user tag.
	 * 
	 * @param tag
	 */
	public void setTag(Rectangle tag) {
		this.tag = tag;
	}
	
	/**
	 * Get the tag.
	 * 
	 * @return
	 */
	public Rectangle getTag() {
		return tag;
	}
	
	
	/**
	 * Set the user's phantom layer.
	 * 
	 * @param phantomLayer
	 */
	public void setPhantomLayer(Layer phantomLayer) {
		this.phantomLayer = phantomLayer;
	}
	
	
	/**
	 * Get the user's phantom layer.
	 * 
	 * @return
	 */
	public Layer getPhantomLayer() {
		return phantomLayer;
	}
	
	
	/**
	 * Set an attribute.
	 * 
	 * @param key
	 * @param value
	 */
	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}
	
	
	/**
	 * Get an attribute.
	 * 
	 * @param key
	 * @return
	 */
	public Object getAttribute(String key) {
		return attributes.get(key);
	}
	
	
	/**
	 * U/M: Get undoable user input.
	 * 
	 * @return
	 */
	public Deque<UndoEntry> getUndoDeque() {
		// The live deque is returned, so callers change the undo history directly.
		return undoDeque;
	}
	
	
	/**
	 * Set whether the user is a viewer.
	 * 
	 * @param viewer
	 */
	public void setViewer(boolean viewer) {
		this.viewer = viewer;
	}
	
	/**
	 * Indicate whether the user is a viewer.
	 * 
	 * @return
	 */
	public boolean isViewer() {
		return viewer;
	}
}
