/*
 * Ends a connection: perform sets its time of death to now and logs the reason carried in message,
 * which travels as two-byte chars running to the end of the buffer. SignInCommand also queues one
 * with the reason "Duplicate user removed" for a displaced login.
 */
package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.Log;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;

/**
 * Marks the connection to die now; returns SEND_OTHERS only when a signed-in user leaves.
 */
public class SignOutCommand implements Command {
	String message;
	
	public SignOutCommand() {
		// An empty message gives encode a non-null string to write.
		this.message = new String();
	}
	
	public SignOutCommand(String message) {
		this.message = message;
	}

	public int perform(Server server, Connection conn) {
		conn.setTimeOfDeath(System.currentTimeMillis());
		if (conn.getUser() != null)
			Log.info(conn.getUser().getName() +" has signed out (" +message +").");
		return conn.getUser() == null ? Connection.SEND_NONE : Connection.SEND_OTHERS;
	}

	public void decode(ByteBuffer in) {
		StringBuffer messageBuffer = new StringBuffer();
		while (in.remaining() >= 2)
			messageBuffer.append(in.getChar());
		message = messageBuffer.toString();
	}

	public void encode(ByteBuffer out) {
		for (int i = 0; i < message.length(); i++)
			out.putChar(message.charAt(i));
	}
}
