package com.melnera.sketcher.common;

import java.lang.ref.WeakReference;

/**
 * AttachmentHolder holds an attachment together with a weak reference to its target layer.
 */
public final class AttachmentHolder
{
	private WeakReference<Layer> targetRef;
	private UndoData attachment;
	
	
	/**
	 * Sets the layer to which the attachment of this instance belongs.
	 * The target is only weakly referenced, so it must be strongly referenced elsewhere.
	 */
	public final void setTarget(Layer target)
	{
		// Must be called before getTarget, which otherwise dereferences a null field.
		targetRef = new WeakReference<Layer>(target);
	}
	
	/**
	 * Gets the target object of this attachment, or null if it has been garbage collected.
	 */
	public final Layer getTarget()
	{
		// Returns null once the target has been collected.
		return targetRef.get();
	}
	
	/**
	 * Sets the attachment object for this object.
	 * @param attachment	An arbitrary attachment.
	 */
	public final void setAttachment(UndoData attachment)
	{
		this.attachment = attachment;
	}
	
	public final UndoData getAttachment()
	{
		return this.attachment;
	}
}
