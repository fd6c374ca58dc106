package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.Log;
import com.melnera.sketcher.server.AccessController;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.CommandEntry;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

/**
 * Signs another user out for everyone, when the access controller allows the sender to.
 */
public class KickCommand implements Command {
	Integer targetKey;
	String reason;
	
	public KickCommand() {
	}
	
	public KickCommand(Integer targetKey, String reason) {
		this.targetKey = targetKey;
		this.reason = reason;
	}
	
	public int perform(Server server, Connection conn) {
		if (conn.getUser() == null) { return Connection.SEND_NONE; }
		Connection target = server.getConnectionMap().get(targetKey);
		// A target already given a time of death has been kicked or is leaving, so a second kick
		// is ignored.
		if (target == null || target.getUser() == null || target.hasTimeOfDeath()) { return Connection.SEND_NONE; }
		
		AccessController ac = server.getAccessController();
		if (!ac.isKickAllowed(server, conn.getUser(), target.getUser())) {
			conn.getSendQueue().offer(new CommandEntry(0, new ServerMessageCommand("You are not allowed to kick " +target.getUser().getName() +".")));
			return Connection.SEND_NONE;
		}
		
		// The time of death is set first, since setting it empties the target's queue; the target
		// then gets its own sign-out before it is dropped.
		target.setTimeOfDeath(System.currentTimeMillis() +1000);
		// Every connection, the target included, gets the sign-out under the target's key, so it
		// reads as the target leaving.
		for (Connection c : server.getConnectionMap().values())
			c.getSendQueue().offer(new CommandEntry(targetKey, new SignOutCommand(reason)));
		Log.info(target.getUser().getName() +" was kicked by " +conn.getUser().getName() +".");
		// SEND_NONE because the sign-outs were queued directly; the kick itself is never relayed.
		return Connection.SEND_NONE;
	}
	
	/**
	 * The reason has no length and takes the rest of the message.
	 */
	public void decode(ByteBuffer in) {
		targetKey = in.getInt();
		StringBuffer reasonBuffer = new StringBuffer();
		while (in.remaining() >= 2)
			reasonBuffer.append(in.getChar());
		reason = reasonBuffer.toString();
	}

	public void encode(ByteBuffer out) {
		out.putInt(targetKey);
		for (int i = 0; i < reason.length(); i++)
			out.putChar(reason.charAt(i));
	}
}
