package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Shows or hides the name tags that follow the other users' cursors.
 */
final class TagsToggleListener
implements ActionListener
{
	private MainWindow window;
	private final JCheckBox checkBox;

	TagsToggleListener(MainWindow window, JCheckBox checkBox){this.window=window;this.checkBox=checkBox;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		// Repainting right after the change makes the tags appear or vanish at once, not only on
		// the next redraw.
		this.window.canvas.setTagsEnabled(this.checkBox.isSelected());
		this.window.canvas.repaint();
	}
}
