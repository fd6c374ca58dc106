package com.melnera.sketcher.common;

/**
 * Marker interface for objects held by an AttachmentHolder.
 */
public interface Attachment
{
}
