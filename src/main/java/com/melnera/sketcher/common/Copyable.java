package com.melnera.sketcher.common;

/**
 * An object that can make an independent copy of itself.
 */
public interface Copyable<T>
{
	/**
	 * Changes to the returned copy must not affect this object.
	 */
	T copy();
}
