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
	private int flow = 32;
	private float radius = 32.0f;
	private int hardness = 1;
	private float spacing = 0.0f;
	private boolean pressureToOpacity = true, pressureToFlow = false, pressureToRadius = true;
	private float jitter = 0.0f;
	private int noise = 0;
	private int water = 0;
	private float waterArea = 1.0f;
	private boolean clipped = false;
	//}}}

	//{{{ BrushSettings constructor
	public BrushSettings(String name, int alpha, int flow,
		float radius, int hardness, float spacing,
		boolean pressureToOpacity, boolean pressureToFlow, boolean pressureToRadius,
		float jitter, int noise, int water,
		boolean clipped, float waterArea)
	{
		this.name = name;
		this.alpha = alpha;
		this.flow = flow;
		this.radius = radius;
		this.hardness = hardness;
		this.spacing = spacing;
		this.pressureToOpacity = pressureToOpacity;
		this.pressureToFlow = pressureToFlow;
		this.pressureToRadius = pressureToRadius;
		this.jitter = jitter;
		this.noise = noise;
		this.water = water;
		this.waterArea = waterArea;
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
		return new BrushSettings(name, alpha, flow, radius,
				hardness, spacing, pressureToOpacity, pressureToFlow,
				pressureToRadius, jitter, noise, water,
				clipped, waterArea);
	}
	//}}}
	
	//{{{ read() method
	public final void read(ByteBuffer buffer)
	{
		// Layout is 29 bytes before the name: alpha and flow as shorts, radius float, hardness
		// byte, spacing float, three flag bytes, jitter float, noise and water shorts, water area
		// float, clipped byte. The shorts sign-extend, so stored values above 32767 read back
		// negative.
		alpha = buffer.getShort();
		flow = buffer.getShort();
		radius = buffer.getFloat();
		hardness = buffer.get();
		spacing = buffer.getFloat();
		pressureToOpacity = (buffer.get() != 0 ? true : false);
		pressureToFlow = (buffer.get() != 0 ? true : false);
		pressureToRadius = (buffer.get() != 0 ? true : false);
		jitter = buffer.getFloat();
		noise = buffer.getShort();
		water = buffer.getShort();
		waterArea = buffer.getFloat();
		clipped = (buffer.get() != 0 ? true : false);
		// The name has no length field and takes all remaining chars. A char view does not advance
		// the buffer, so the name must come last.
		name = buffer.asCharBuffer().toString();
	} //}}}

	//{{{ write() method
	public final void write(ByteBuffer buffer)
	{
		// The casts truncate. A flow of 70000 is stored as 4464.
		buffer.putShort((short)alpha);
		buffer.putShort((short)flow);
		buffer.putFloat(radius);
		buffer.put((byte)hardness);
		buffer.putFloat(spacing);
		buffer.put((byte)(pressureToOpacity ? 0xFF : 0x00));
		buffer.put((byte)(pressureToFlow ? 0xFF : 0x00));
		buffer.put((byte)(pressureToRadius ? 0xFF : 0x00));
		buffer.putFloat(jitter);
		buffer.putShort((short)noise);
		buffer.putShort((short)water);
		buffer.putFloat(waterArea);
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
	
	//{{{ setFlow() method
	public final void setFlow(int flow) {
		this.flow = flow;
	} //}}}
	
	//{{{ getFlow() method
	public final int getFlow() {
		return flow;
	} //}}}
	
	//{{{ setRadius() method
	public final void setRadius(float radius) {
		this.radius = radius;
	} //}}}
	
	//{{{ getRadius() method
	public final float getRadius() {
		return radius;
	} //}}}
	
	//{{{ setHardness() method
	public final void setHardness(int hardness) {
		this.hardness = hardness;
	} //}}}
	
	//{{{ getHardness() method
	public final int getHardness() {
		return hardness;
	} //}}}
	
	//{{{ setSpacing() method
	public final void setSpacing(float spacing) {
		this.spacing = spacing;
	} //}}}
	
	//{{{ getSpacing() method
	public final float getSpacing() {
		return spacing;
	} //}}}
	
	//{{{ setPressureToFlow() method
	public final void setPressureToFlow(boolean pressureToFlow) {
		this.pressureToFlow = pressureToFlow;
	} //}}}
	
	//{{{ isPressureToFlow() method
	public final boolean isPressureToFlow() {
		return pressureToFlow;
	} //}}}
	
	//{{{ setPressureToRadius() method
	public final void setPressureToRadius(boolean pressureToRadius) {
		this.pressureToRadius = pressureToRadius;
	} //}}}
	
	//{{{ isPressureToRadius() method
	public final boolean isPressureToRadius() {
		return pressureToRadius;
	} //}}}
	
	//{{{ setJitter() method
	public final void setJitter(float jitter) {
		this.jitter = jitter;
	} //}}}
	
	//{{{ getJitter() method
	public final float getJitter() {
		return jitter;
	} //}}}
	
	//{{{ setNoise() method
	public final void setNoise(int noise) {
		this.noise = noise;
	} //}}}
	
	//{{{ getNoise() method
	public final int getNoise() {
		return noise;
	} //}}}
	
	//{{{ setWater() method
	public final void setWater(int water) {
		this.water = water;
	} //}}}
	
	//{{{ getWater() method
	public final int getWater() {
		return water;
	} //}}}
	
	//{{{ setWaterArea() method
	public final void setWaterArea(float waterArea) {
		this.waterArea = waterArea;
	} //}}}
	
	//{{{ getWaterArea() method
	public final float getWaterArea() {
		return waterArea;
	} //}}}
	
	
	
	//{{{ setClipped() method
	public final void setClipped(boolean clipped) {
		this.clipped = clipped;
	} //}}}
	
	//{{{ isClipped() method
	public final boolean isClipped() {
		return clipped;
	} //}}}
	
	//{{{ setPressureToOpacity() method
	public final void setPressureToOpacity(boolean pressureToOpacity) {
		this.pressureToOpacity = pressureToOpacity;
	} //}}}
	
	//{{{ isPressureToOpacity() method
	public final boolean isPressureToOpacity() {
		return pressureToOpacity;
	} //}}}
}
