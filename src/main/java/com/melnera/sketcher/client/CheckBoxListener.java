/*
 * Switches stroke smoothing on or off to match the checkbox, through a static setter on
 * StrokeSmoother; the window argument is not stored.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

final class CheckBoxListener
implements ActionListener
{
	private final JCheckBox checkBox;

	CheckBoxListener(MainWindow window, JCheckBox checkBox)
	{
		this.checkBox=checkBox;
	}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		StrokeSmoother.setSmoothingEnabled(this.checkBox.isSelected());
	}
}
