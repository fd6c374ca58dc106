package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetBrushCommand;
import com.melnera.sketcher.common.BrushSettings;
import com.melnera.sketcher.common.Layer2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Makes one of the brushes the user's current brush, moves the brush controls to it and sends it
 * to the server. With no tool chosen yet, it also picks the draw tool.
 */
final class BrushButtonListener
implements ActionListener
{
	private MainWindow window;
	private final ClientConnectionThread thread;
	private final int index;

	BrushButtonListener(MainWindow window, ClientConnectionThread thread, int index){this.window=window;this.thread=thread;this.index=index;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		// With no connection or no signed-in user, the click does nothing.
		Layer2 user=(this.thread.getConnection()==null)?null:this.thread.getConnection().getUser();

		if(user==null)
			return;

		// index picks one slot of the thread's brushes array.
		BrushSettings brush=this.thread.brushes[this.index];
		user.setBrush(brush);
		this.window.showBrush(brush);
		// Source key 0 stands for the local user, as in the command loop of
		// ClientConnectionThread.
		this.thread.getConnection().getQueue().offer(new QueuedCommand(0, new SetBrushCommand(brush)));

		// Only a disabled tool state is switched to drawing. Any other tool stays selected.
		if(this.window.canvas.getState()==ToolState.DISABLED)
		{
			this.window.canvas.setState(ToolState.DRAW_HOVER);
			MainWindow.refreshToolState(this.window);
		}
	}
}
