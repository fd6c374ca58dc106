package com.melnera.sketcher.common;

import com.melnera.sketcher.common.filter.Filter;

import java.awt.Graphics2D;
import java.awt.image.ImageObserver;

/**
 * A drawable layer. Undo entries keep the UndoData of an edit and later hand it back to
 * undo().
 */
public interface Layer
{	
	String getName();
	
	void draw(Graphics2D g);
	
	UndoData copyTo(Layer destination, ImageObserver observer,
		boolean isMove, float sx, float sy,
		float dx, float dy, float width,
		float height);
	
	UndoData merge(Layer fromLayer);
	
	/**
	 * UndoCommand replays a stored UndoData through this method.
	 */
	void undo(UndoData undoData);
	
	void setAlphaRule(int alphaRule);
	
	void setOpacity(float opacity);

	StrokePoint line(
			StrokePoint start,
			StrokePoint end,
			int color,
			BrushSettings brush,
			Layer originalLayer);
	
	int getColor(StrokePoint point);
	
	void addImageObserver(ImageObserver observer);
	
	ImageObserver getImageObserver();
	
	void clean();
	
	boolean isEmpty();
	
	void decode(byte[] data);
	
	void applyFilter(Filter filter, ImageObserver observer, int x, int y, int width, int height);
}
