package com.melnera.sketcher.client;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A titled group of controls that folds away. Its title button shows or hides the controls; a
 * stuck panel stays open. The settings file keeps both states under the panel's id.
 */
final class ToolPanel
extends JPanel
{
	private final String id;
	private final boolean expandedByDefault;
	private final boolean stuckByDefault;
	private final JComponent content;
	final JToggleButton titleButton;
	private final JCheckBox stuckBox;

	ToolPanel(String id, String title, JComponent content, boolean expandedByDefault, boolean stuckByDefault)
	{
		super(new BorderLayout());
		this.id=id;
		this.content=content;
		this.expandedByDefault=expandedByDefault;
		this.stuckByDefault=stuckByDefault;
		this.titleButton=new JToggleButton(title);
		this.titleButton.addActionListener(new ToolPanelListener(this));
		this.stuckBox=new JCheckBox("Stick");
		this.stuckBox.setToolTipText("Keep this panel open");
		JPanel header=new JPanel(new BorderLayout());
		header.add(this.titleButton, BorderLayout.CENTER);
		header.add(this.stuckBox, BorderLayout.EAST);
		add(header, BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
		setBorder(BorderFactory.createEtchedBorder());
		// False skips revalidate and repaint, since the panel is still being built and not yet in
		// a window.
		setExpanded(expandedByDefault, false);
		setStuck(stuckByDefault);
	}

	final String getId(){return this.id;}
	final boolean isExpandedByDefault(){return this.expandedByDefault;}
	final boolean isStuckByDefault(){return this.stuckByDefault;}
	/**
	 * The expanded state is the content's visibility, so setExpanded is where it changes.
	 */
	final boolean isExpanded(){return this.content.isVisible();}
	final boolean isStuck(){return this.stuckBox.isSelected();}
	final void setStuck(boolean stuck){this.stuckBox.setSelected(stuck);}

	/**
	 * Shows or hides the controls; with relayout set the window is laid out again at once.
	 */
	final void setExpanded(boolean expanded, boolean relayout)
	{
		this.content.setVisible(expanded);
		// Keeps the title button's pressed look in step with the content, also when the change
		// comes from code rather than a click.
		this.titleButton.setSelected(expanded);
		if(relayout)
		{
			// Hiding or showing the content changes the panel's preferred size, so the layout must
			// be redone.
			revalidate();
			repaint();
		}
	}
}
