/*
 * Policy checks a server consults, each giving a yes/no answer, for logins, kicks, messages, layer
 * actions and viewer status.
 */
package com.melnera.sketcher.server;

import com.melnera.sketcher.common.User;

public interface AccessController {	
	public boolean isLoginAllowed(Server server, String userName, String password);
	public boolean isKickAllowed(Server server, User kicker, User target);
	public boolean isMessageAllowed(Server server, User user, String message);
	public boolean isLayerActionAllowed(Server server, User user);
	public boolean isViewer(Server server, User user);
}
