package com.melnera.sketcher.server;

import com.melnera.sketcher.common.Streamable;

/**
 * A streamable unit of work. The perform result combines Connection.SEND_* bits to pick
 * recipients.
 */
public interface Command extends Streamable {
	/**
	 * Process a received command.
	 * 
	 * @param server		The server where the command is being executed
	 * @param connection	The connection over which the command arrived
	 * @return bitwise OR of SEND_NONE, SEND_SELF, SEND_OTHERS
	 */
	public int perform(Server server, Connection connection);
}
