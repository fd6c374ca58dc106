package com.melnera.sketcher.common;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Map implementation that is able to be observed for changes and to be indexed both by key object and by value object.
 */
public final class ObservableBiMap implements Map
{
	private Map forward;
	private Map reverse;
	private List listeners;
	
	
	/**
	 * Creates a new empty ObservableBiMap.
	 */
	public ObservableBiMap()
	{
		forward = new LinkedHashMap();
		// The reverse map compares values by identity, so equal but distinct value objects are
		// separate entries there.
		reverse = new IdentityHashMap();
		listeners = new LinkedList();
		new Integer(1);
	}
	
	
	public final Object put(Object key, Object value)
	{
		Object oldValue = forward.put(key, value);
		// Dropping the replaced value keeps the reverse map from pointing at a key it no longer
		// belongs to.
		reverse.remove(oldValue);
		// If the same value was already mapped from another key, the reverse map now names only
		// the new key while the forward map keeps both.
		reverse.put(value, key);
		notifyListeners();
		return oldValue;
	}
	
	public final Object remove(Object key)
	{
		Object value = forward.remove(key);
		// The reverse entry goes only if it names this key; a value put again under another key
		// keeps it.
		if (Objects.equals(key, reverse.get(value)))
			reverse.remove(value);
		notifyListeners();
		return value;
	}
	
	/**
	 * Removes a value from this ObservableBiMap by its value.
	 * @param value	The value identifying the key-value pair to be removed.
	 * @return		The removed key, or null if no key exists mapping to value.
	 */
	public final Object removeByValue(Object value)
	{
		Object key = reverse.remove(value);
		// When the value is absent the key is null, and forward.remove(null) removes any entry
		// stored under a null key.
		forward.remove(key);
		notifyListeners();
		return key;
	}
	
	public final Object get(Object key)
	{
		return forward.get(key);
	}
	
	/**
	 * Gets the key mapped to a specific value.
	 * @param value	The value to be looked up.
	 * @return		The key mapping to value, or null if no such key exists.
	 */
	public final Object getByValue(Object value)
	{
		return reverse.get(value);
	}
	
	public final Set entrySet()
	{
		// The returned views belong to the forward map; changing through them bypasses the reverse
		// map and the listeners.
		return forward.entrySet();
	}
	
	public final Set keySet()
	{
		return forward.keySet();
	}
	
	public final Collection values()
	{
		return forward.values();
	}
	
	public final void addChangeListener(ChangeListener listener)
	{
		listeners.add(listener);
	}
	
	private void notifyListeners()
	{
		Iterator i = listeners.iterator();
		while(i.hasNext())
		{
			((ChangeListener)i.next()).stateChanged(new ChangeEvent(this));
		}
	}
	
	public final void clear()
	{
		forward.clear();
		reverse.clear();
		notifyListeners();
	}
	
	public final boolean containsKey(Object key)
	{
		return forward.containsKey(key);
	}
	
	public final boolean containsValue(Object value)
	{
		return reverse.containsKey(value);
	}
	
	public final boolean isEmpty()
	{
		return forward.isEmpty();
	}
	
	public final void putAll(Map map)
	{
		throw new UnsupportedOperationException();
	}
	
	public final int size()
	{
		return forward.size();
	}
}
