/*
 * Calls window.reload(true) each time the action fires.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReloadListener
implements ActionListener
{
	private MainWindow window;

	ReloadListener(MainWindow window){this.window=window;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		this.window.reload(true);
	}
}
