package com.melnera.sketcher.common;

import java.awt.Graphics2D;
import java.awt.image.ImageObserver;

/**
 * A drawable layer. Undo entries keep the Attachment of an edit and later hand it back to
 * applyDelta().
 */
public interface Layer
{	
	String getName();
	
	void draw(Graphics2D g);
	
	Attachment moveRegion(Layer source, ImageObserver observer,
		boolean persist, float translateX, float translateY,
		float rotateRegion, float startScale, float endScale,
		float alpha);
	
	Attachment computeDelta(Layer stencil);
	
	/**
	 * UndoCommand replays a stored Attachment through this method.
	 */
	void applyDelta(Attachment delta);
	
	void setLayerId(int layerId);
	
	void setOpacity(float opacity);

	StrokePoint drawStroke(
			StrokePoint start,
			StrokePoint end,
			int count,
			BrushSettings settings,
			Layer mask);
	
	int getColorAt(StrokePoint point);
	
	void addObserver(ImageObserver observer);
	
	ImageObserver getObserver();
	
	void clear();
	
	boolean isEmpty();
	
	void load(byte[] data);
}
