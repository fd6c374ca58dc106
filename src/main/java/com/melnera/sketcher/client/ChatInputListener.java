/*
 * Turns a line typed into the chat box into a queued command: an emote, a kick by user name, a
 * local brush dump, or plain speech. Each command goes onto the connection's queue with source key
 * 0. The input box is cleared afterwards, unless no user is set yet.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.KickCommand;
import com.melnera.sketcher.client.command.SayCommand;
import com.melnera.sketcher.common.BrushSettings;
import com.melnera.sketcher.common.Layer2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

final class ChatInputListener
implements ActionListener
{
	private MainWindow window;
	private final ClientConnectionThread thread;

	ChatInputListener(MainWindow window, ClientConnectionThread thread){this.window=window;this.thread=thread;}
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		String input=this.window.chatInput.getText();

		// With no user the method returns before the clear at the end, so the typed text stays in
		// the box.
		if(this.thread.getConnection().getUser()==null)
			return;

		String prefix=(this.thread.getConnection().getUser()==null)?null:this.thread.getConnection().getUser().getName();

		// Branches are tried in order. Text wrapped in asterisks becomes an emote with a leading
		// space, e.g. "*waves*" gives " waves"; the length check keeps a lone "*" out. Next, a
		// line starting with the user's own name is sent as an emote without that name, before
		// "/me" or "/kick " are checked.
		if(input.length()>1 && input.startsWith("*") && input.endsWith("*"))
			this.thread.getConnection().getQueue().offer(new QueuedCommand(0, new SayCommand(" "+input.substring(1, input.length()-1), true)));
		else if(input.startsWith(prefix))
			this.thread.getConnection().getQueue().offer(new QueuedCommand(0, new SayCommand(input.substring(prefix.length()), true)));
		else if(input.startsWith("/me"))
			this.thread.getConnection().getQueue().offer(new QueuedCommand(0, new SayCommand(input.substring(3), true)));
		else if(input.startsWith("/kick "))
		{
			// The name after "/kick " is compared case-insensitively with each session's name.
			// Only the first match is kicked, and the reason names the sender.
			String victim=input.substring(6);
			boolean found=false;

			for(Map.Entry<Integer,Layer2> entry:this.thread.getSessions().entrySet())
			{
				if(victim.equalsIgnoreCase(entry.getValue().getName()))
				{
					this.thread.getConnection().getQueue().offer(new QueuedCommand(0, new KickCommand(entry.getKey(),"Kicked by "+prefix)));
					found=true;
					break;
				}
			}

			// printLine shows the miss in the local chat window only; nothing is sent.
			if(!found)
				this.window.printLine("The user you are trying to kick doesn't exist.");
		}
 		else if("/brush".equals(input))
 		{
 			// Prints the brush settings locally only if a brush exists. Nothing is sent to the
 			// server.
 			BrushSettings brush=this.thread.getConnection().getUser().getBrush();
 			if(brush!=null){
	 			this.window.printLine("/*");
	 			this.window.printLine("	Hardness: "+brush.getHardness());
	 			this.window.printLine("	Size: "+brush.getRadius());
	 			this.window.printLine("	Opacity: "+brush.getAlpha());
	 			this.window.printLine("	Spacing: "+brush.getSpacing());
	 			this.window.printLine("	Jitter: "+brush.getJitter());
	 			this.window.printLine("	Noise: "+brush.getNoise());
	 			this.window.printLine("	Water: "+brush.getWater());
	 			this.window.printLine("	WaterArea: "+brush.getWaterArea());
	 			this.window.printLine("	PressuteToOpacity: "+brush.isPressureToOpacity());
	 			this.window.printLine("	PressureToFlow: "+brush.isPressureToFlow());
	 			this.window.printLine("	PressureToSize: "+brush.isPressureToRadius());
	 			this.window.printLine("*/");
 			}
 		}
		else if(!input.trim().isEmpty())
			this.thread.getConnection().getQueue().offer(new QueuedCommand(0, new SayCommand(input, false)));

		this.window.chatInput.setText(null);
	}
}
