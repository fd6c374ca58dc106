package com.melnera.sketcher.common;

import java.nio.ByteBuffer;

/**
 * Fixed binary layout. read() and write() must list the fields in the same order.
 */
public final class BrushSettings implements ByteBufferCodec
{
	//{{{ Variable definitions
	private String name;
	/**
	 * These defaults apply only to the no-argument constructor. read() overwrites every field.
	 */
	private int alpha = 255;
	private int size = 32;
	private float hardness = 32.0f;
	private int blendMode = 1;
	private float spacing = 0.0f;
	private boolean visible = true, locked = false, smooth = true;
	private float rotation = 0.0f;
	private int offsetX = 0;
	private int offsetY = 0;
	private float scale = 1.0f;
	private boolean clipped = false;
	//}}}

	//{{{ BrushSettings constructor
	public BrushSettings(String name, int alpha, int size,
		float hardness, int blendMode, float spacing,
		boolean visible, boolean locked, boolean smooth,
		float rotation, int offsetX, int offsetY,
		boolean clipped, float scale)
	{
		this.name = name;
		this.alpha = alpha;
		this.size = size;
		this.hardness = hardness;
		this.blendMode = blendMode;
		this.spacing = spacing;
		this.visible = visible;
		this.locked = locked;
		this.smooth = smooth;
		this.rotation = rotation;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.scale = scale;
		this.clipped = clipped;
	} //}}}
	
	//{{{ BrushSettings constructor
	public BrushSettings() { } //}}}

	//{{{ getName() method
	public final String getName() {
		return name;
	} //}}}

	
	//{{{ setName() method
	public final void setName(String name) {
		this.name = name;
	} //}}}
	
	//{{{ copy() method
	public final BrushSettings copy()
	{
		// Every field is a primitive or a String, so the copy shares no mutable state with this
		// one.
		return new BrushSettings(name, alpha, size, hardness,
				blendMode, spacing, visible, locked,
				smooth, rotation, offsetX, offsetY,
				clipped, scale);
	}
	//}}}
	
	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		// Layout is 29 bytes before the name: alpha and size as shorts, hardness float, blend mode
		// byte, spacing float, three flag bytes, rotation float, two offset shorts, scale float,
		// clipped byte. The shorts sign-extend, so stored values above 32767 read back negative.
		alpha = buffer.getShort();
		size = buffer.getShort();
		hardness = buffer.getFloat();
		blendMode = buffer.get();
		spacing = buffer.getFloat();
		visible = (buffer.get() != 0 ? true : false);
		locked = (buffer.get() != 0 ? true : false);
		smooth = (buffer.get() != 0 ? true : false);
		rotation = buffer.getFloat();
		offsetX = buffer.getShort();
		offsetY = buffer.getShort();
		scale = buffer.getFloat();
		clipped = (buffer.get() != 0 ? true : false);
		// The name has no length field and takes all remaining chars. A char view does not advance
		// the buffer, so the name must come last.
		name = buffer.asCharBuffer().toString();
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		// The casts truncate. A size of 70000 is stored as 4464.
		buffer.putShort((short)alpha);
		buffer.putShort((short)size);
		buffer.putFloat(hardness);
		buffer.put((byte)blendMode);
		buffer.putFloat(spacing);
		buffer.put((byte)(visible ? 0xFF : 0x00));
		buffer.put((byte)(locked ? 0xFF : 0x00));
		buffer.put((byte)(smooth ? 0xFF : 0x00));
		buffer.putFloat(rotation);
		buffer.putShort((short)offsetX);
		buffer.putShort((short)offsetY);
		buffer.putFloat(scale);
		buffer.put((byte)(clipped ? 0xFF : 0x00));
		// The char view writes at the current position without moving it, so anything put after
		// this overwrites the name. A name too long for the buffer throws.
		buffer.asCharBuffer().put(name);
	} //}}}

	//{{{ setAlpha() method
	public final void setAlpha(int alpha) {
		this.alpha = alpha;
	} //}}}
	
	//{{{ getAlpha() method
	public final int getAlpha() {
		return alpha;
	} //}}}
	
	//{{{ setSize() method
	public final void setSize(int size) {
		this.size = size;
	} //}}}
	
	//{{{ getSize() method
	public final int getSize() {
		return size;
	} //}}}
	
	//{{{ setHardness() method
	public final void setHardness(float hardness) {
		this.hardness = hardness;
	} //}}}
	
	//{{{ getHardness() method
	public final float getHardness() {
		return hardness;
	} //}}}
	
	//{{{ setBlendMode() method
	public final void setBlendMode(int blendMode) {
		this.blendMode = blendMode;
	} //}}}
	
	//{{{ getBlendMode() method
	public final int getBlendMode() {
		return blendMode;
	} //}}}
	
	//{{{ setSpacing() method
	public final void setSpacing(float spacing) {
		this.spacing = spacing;
	} //}}}
	
	//{{{ getSpacing() method
	public final float getSpacing() {
		return spacing;
	} //}}}
	
	//{{{ setLocked() method
	public final void setLocked(boolean locked) {
		this.locked = locked;
	} //}}}
	
	//{{{ isLocked() method
	public final boolean isLocked() {
		return locked;
	} //}}}
	
	//{{{ setSmooth() method
	public final void setSmooth(boolean smooth) {
		this.smooth = smooth;
	} //}}}
	
	//{{{ isSmooth() method
	public final boolean isSmooth() {
		return smooth;
	} //}}}
	
	//{{{ setRotation() method
	public final void setRotation(float rotation) {
		this.rotation = rotation;
	} //}}}
	
	//{{{ getRotation() method
	public final float getRotation() {
		return rotation;
	} //}}}
	
	//{{{ setOffsetX() method
	public final void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	} //}}}
	
	//{{{ getOffsetX() method
	public final int getOffsetX() {
		return offsetX;
	} //}}}
	
	//{{{ setOffsetY() method
	public final void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	} //}}}
	
	//{{{ getOffsetY() method
	public final int getOffsetY() {
		return offsetY;
	} //}}}
	
	//{{{ setScale() method
	public final void setScale(float scale) {
		this.scale = scale;
	} //}}}
	
	//{{{ getScale() method
	public final float getScale() {
		return scale;
	} //}}}
	
	
	
	//{{{ setClipped() method
	public final void setClipped(boolean clipped) {
		this.clipped = clipped;
	} //}}}
	
	//{{{ isClipped() method
	public final boolean isClipped() {
		return clipped;
	} //}}}
	
	//{{{ setVisible() method
	public final void setVisible(boolean visible) {
		this.visible = visible;
	} //}}}
	
	//{{{ isVisible() method
	public final boolean isVisible() {
		return visible;
	} //}}}
}
