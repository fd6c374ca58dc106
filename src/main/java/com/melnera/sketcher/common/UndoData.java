package com.melnera.sketcher.common;

/**
 * An interface for undo data encoding and decoding.
 * 
 */
public interface UndoData {
	/**
	 * Reset all data.
	 */
	public void reset();
	
	/**
	 * Decode the history from a byte array.
	 * 
	 * @param encoded
	 */
	public void decode(byte[] encoded);
	
	/**
	 * Encode the history into a byte array.
	 */
	public byte[] encode();
}
