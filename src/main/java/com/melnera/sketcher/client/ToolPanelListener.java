package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens or folds a tool panel when its title is pressed; a stuck panel stays open.
 */
final class ToolPanelListener
implements ActionListener
{
	private final ToolPanel panel;

	ToolPanelListener(ToolPanel panel){this.panel=panel;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		// A stuck panel yields true here, so the click cannot fold it, and the toggle button,
		// which the click unselected, is selected again.
		this.panel.setExpanded(!this.panel.isExpanded() || this.panel.isStuck(), true);
	}
}
