package com.melnera.sketcher.common;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TwoWayHashMap<K, V> implements Map<K, V>, Copyable<TwoWayHashMap<K, V>> {
	private Map<K, V> keyMap = new LinkedHashMap<K, V>();
	
	// Values are looked up by identity
	private Map<V, K> valueMap = new IdentityHashMap<V, K>();
	
	private List<ChangeListener> changeListeners = new LinkedList<ChangeListener>();
	private Integer autoKey;
	
	
	public TwoWayHashMap() {
		super();
		autoKey = 1;
	}
	
	
	/**
	 * Copy constructor.
	 * 
	 * @param map
	 */
	@SuppressWarnings("unchecked")
	public TwoWayHashMap(TwoWayHashMap<K, V> map) {
		super();
		// The copy takes over the same next automatic key. Copyable values are deep-copied, and
		// other values are shared.
		this.autoKey = map.autoKey;
		
		for (Map.Entry<K,V> e: map.keyMap.entrySet()) {
			if (e.getValue() instanceof Copyable<?>) {
				put(e.getKey(), ((Copyable<V>) e.getValue()).copy());
			}
			else {
				put(e.getKey(), e.getValue());
			}
		}
	}
	
	
	/**
	 * Put a new mapping.
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public V put(K key, V value) {
		V oldValue = keyMap.put(key, value);
		// The reverse entry for a replaced value is removed first. If the same value instance is
		// then put under a second key, the old key stays in keyMap but valueMap points only to the
		// new key.
		valueMap.remove(oldValue);
		valueMap.put(value, key);
		change();
		return oldValue;
	}
	
	/**
	 * Put a new mapping without specifying a key.
	 * 
	 * @param value
	 * @return integer key for the value
	 */
	public K put(V value) {
		// The key is taken as autoKey before the increment, so the first automatic key is 1. The
		// cast fails later if K is not Integer.
		put((K) autoKey, value);
		return (K) autoKey++;
	}
	
	
	/**
	 * Remove mapping.
	 * 
	 * @param key
	 * @return value
	 */
	public V remove(Object key) {
		V oldValue = keyMap.remove(key);
		// The reverse entry goes only if it names this key; a value put again under another key
		// keeps it.
		if (Objects.equals(key, valueMap.get(oldValue)))
			valueMap.remove(oldValue);
		change();
		return oldValue;
	}
	
	
	/**
	 * Remove mapping.
	 * 
	 * @param value
	 * @return key
	 */
	public K removeByValue(V value) {
		// If the value is absent, oldKey is null and keyMap.remove(null) still runs. Listeners are
		// notified either way.
		K oldKey = valueMap.remove(value);
		keyMap.remove(oldKey);
		change();
		return oldKey;
	}
	
	
	/**
	 * Get the value for a key.
	 * 
	 * @param key
	 * @return
	 */
	public V get(Object key) {
		return keyMap.get(key);
	}
	
	
	/**
	 * Get the key for a value.
	 * 
	 * @param value
	 * @return
	 */
	public K getKeyForValue(V value) {
		return valueMap.get(value);
	}
	
	
	/**
	 * Get the list of entries.
	 * 
	 * @return
	 */
	public Set<Entry<K, V>> entrySet() {
		// The returned views are backed by keyMap, so changes made through them bypass valueMap
		// and the listeners.
		return keyMap.entrySet();
	}
	
	
	/**
	 * Get the keys.
	 * 
	 * @return
	 */
	public Set<K> keySet() {
		return keyMap.keySet();
	}
	
	
	/**
	 * Get the values.
	 * 
	 * @return
	 */
	public Collection<V> values() {
		return keyMap.values();
	}
	
	
	/**
	 * Add a change listener.
	 * 
	 * @param l
	 */
	public void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}
	
	
	/**
	 * Signal a map change.
	 */
	public void change() {
		for (ChangeListener l: changeListeners) {
			// A new event is created for each listener. A listener that adds listeners during this
			// loop will cause a ConcurrentModificationException.
			l.stateChanged(new ChangeEvent(this));
		}
	}
	
	
	@Override
	public TwoWayHashMap<K, V> copy() {
		return new TwoWayHashMap<K, V>(this);
	}
	
	/**
	 * Clear all mappings.
	 */
	public void clear() {
		keyMap.clear();
		valueMap.clear();
		change();
	}
	
	
	/**
	 * Set the next automatic key.
	 * 
	 * @param nextKey
	 */
	public void setNextKey(Integer nextKey) {
		this.autoKey = nextKey;
	}
	
	
	/**
	 * Get the next automatic key.
	 * 
	 * @return
	 */
	public Integer getNextKey() {
		return autoKey;
	}
	
	
	/**
	 * Check to see if the key is in the map.
	 * 
	 * @param key
	 * @return
	 */
	public boolean containsKey(Object key) {
		return keyMap.containsKey(key);
	}
	
	
	/**
	 * Check to see if the value is in the map.
	 * 
	 * @param value
	 * @return
	 */
	public boolean containsValue(Object value) {
		return valueMap.containsKey(value);
	}

	
	public boolean isEmpty() {
		return keyMap.isEmpty();
	}

	public void putAll(Map<? extends K, ? extends V> m) {
		throw new UnsupportedOperationException();
	}

	public int size() {
		return keyMap.size();
	}
}
