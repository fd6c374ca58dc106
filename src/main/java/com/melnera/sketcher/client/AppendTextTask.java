/*
 * Appends text to the chat area on the Swing thread, and scrolls down only if the view was already
 * at the bottom, so reading older lines is not interrupted.
 */
package com.melnera.sketcher.client;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollBar;

final class AppendTextTask
implements Runnable
{
	private MainWindow window;
	private final String text;

	AppendTextTask(MainWindow window, String text){this.window=window;this.text=text;}
	@Override
	public final void run()
	{
		JScrollBar scrollBar;
		BoundedRangeModel model;

		// At the bottom means value equals maximum minus extent and no drag is in progress, e.g.
		// maximum 500, extent 100, value 400.
		boolean wasAtBottom=!((model=(scrollBar=this.window.chatScrollPane.getVerticalScrollBar()).getModel()).getValueIsAdjusting()) && model.getValue()==model.getMaximum()-model.getExtent();
		this.window.chatArea.append(this.text);

		if(wasAtBottom)
			this.window.scrollToBottom();
	}
}
