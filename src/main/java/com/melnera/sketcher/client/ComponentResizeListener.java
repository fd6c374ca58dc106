/*
 * Calls window.scrollToBottom whenever the watched component is resized; hide, move and show
 * events do nothing.
 */
package com.melnera.sketcher.client;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

final class ComponentResizeListener
implements ComponentListener
{
	private MainWindow window;

	ComponentResizeListener(MainWindow window){this.window=window;}
	@Override
	public final void componentHidden(ComponentEvent e){}
	@Override
	public final void componentMoved(ComponentEvent e){}
	@Override
	public final void componentResized(ComponentEvent e)
	{
		this.window.scrollToBottom();
	}
	@Override
	public final void componentShown(ComponentEvent e){}
}
