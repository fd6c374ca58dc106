package com.melnera.sketcher.server.command;

import com.melnera.sketcher.common.BitmapLayer;
import com.melnera.sketcher.common.Canvas;
import com.melnera.sketcher.common.DeltaMap;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Log;
import com.melnera.sketcher.common.UndoEntry;
import com.melnera.sketcher.common.User;
import com.melnera.sketcher.server.AccessController;
import com.melnera.sketcher.server.Command;
import com.melnera.sketcher.server.CommandEntry;
import com.melnera.sketcher.server.Connection;
import com.melnera.sketcher.server.Server;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * This command is sent from server to all other clients:
 * - With a valid peerKey, the peer's login and viewer fields, and no password.
 */
public class SignInCommand implements Command {
	Integer peerKey;
	String login;
	String password;
	boolean viewer;
	
	public SignInCommand() {
	}
	
	public SignInCommand(Integer peerKey, String login, String password, boolean viewer) {
		this.peerKey = peerKey;
		this.login = login;
		this.password = password;
		this.viewer = viewer;
	}
	
	public void decode(ByteBuffer in) {
		peerKey = in.getInt();
		viewer = in.get() != 0;
		// The length byte holds length minus one, so 0 means 1 char and 255 means 256; an empty
		// login cannot be sent.
		int loginLength = (in.get() & 0xff) + 1;
		StringBuffer loginBuffer = new StringBuffer();
		for (int i = 0; i < loginLength; i++)
			loginBuffer.append(in.getChar());
		login = loginBuffer.toString();
		StringBuffer passwordBuffer = new StringBuffer();
		// The password is whatever 2-byte chars remain after the login.
		while (in.remaining() >= 2)
			passwordBuffer.append(in.getChar());
		password = passwordBuffer.toString();
	}

	public void encode(ByteBuffer out) {
		out.putInt(peerKey);
		out.put((byte)(viewer?0xff:0x00));
		// Logins longer than 256 chars wrap around in this byte and no longer decode correctly.
		out.put((byte)(login.length() - 1));
		for (int i = 0; i < login.length(); i++)
			out.putChar(login.charAt(i));
		for (int i = 0; i < password.length(); i++)
			out.putChar(password.charAt(i));
	}
	
	/**
	 * Order matters: the newcomer gets canvas, layers and other users' state before conn.setUser,
	 * so the loops that skip conn.getUser() still see the old user.
	 */
	public int perform(Server server, Connection conn) {
		AccessController ac = server.getAccessController();
		
		// A null access controller makes this throw; SayCommand checks for null but this does not.
		if (!ac.isLoginAllowed(server, login, password)) {
			// Refused clients get 5 seconds so the denial message can be delivered before the
			// connection dies. Setting the time of death empties the queue, so it comes first.
			conn.setTimeOfDeath(System.currentTimeMillis() +5000);
			conn.getSendQueue().offer(new CommandEntry(0, new ServerMessageCommand(
					"Access to Sketcher is denied.")));
		
			return Connection.SEND_NONE;
		}
		
		// The password is cleared before this object is echoed to the client and broadcast to
		// others.
		password = new String();
		
		/* Disallow duplicate logins. Remove the previous users for a new one.
		 */
		for(java.util.Map.Entry<Integer, Connection> e : server.getConnectionMap().entrySet()){
			Integer k = e.getKey();
			Connection c = e.getValue();
			
			User u = c.getUser();
			
			if ((u != null) && (u != conn.getUser())) {
				// Name match ignores case, so "Bob" and "bob" count as the same login.
				if (u.getName().equalsIgnoreCase(login)) {
					for(Connection c2 : server.getConnectionMap().values())
						c2.getSendQueue().offer(new CommandEntry(k, new SignOutCommand("Duplicate user removed")));
					// this user is now disconnected
					c.setTimeOfDeath(System.currentTimeMillis());
				}
			}
		}

		User user = new User(login);
		
		viewer = ac.isViewer(server, user);
		user.setViewer(viewer);
		
		// Send the canvas dimensions.
		Canvas canvas = server.getCanvas();
		conn.getSendQueue().offer(new CommandEntry(0, new CanvasCommand(canvas.getWidth(), canvas.getHeight())));
		// Send the message of the day.
		String motd = server.getMOTD();
		if (motd != null) {
			conn.getSendQueue().offer(new CommandEntry(0, new ServerMessageCommand(motd)));
		}
		
		// The echo to the newcomer carries its own connection key, telling the client its own
		// identity.
		peerKey = server.getConnectionMap().getKeyForValue(conn);
		conn.getSendQueue().offer(new CommandEntry(peerKey, this));
		
		// Send the layers.
		for (java.util.Map.Entry<Integer, Layer> e : server.getCanvas().getLayers().entrySet()) {
			Integer k = e.getKey();
			BitmapLayer l = (BitmapLayer) e.getValue();
			conn.getSendQueue().offer(new CommandEntry(0, new CreateLayerCommand(k, l.getType(), l.getName())));
			conn.getSendQueue().offer(new CommandEntry(0, new ServerMessageCommand("Loading layer " +l.getName())));
			// Reset restarts the layer's encoder so the full image is sent from the beginning.
			l.reset();
			for (byte[] data = l.encode(); data != null; data = l.encode()) {
				conn.getSendQueue().offer(new CommandEntry(0, new LayerDataCommand(k, false, data)));
			}
		}
		
		// Send the other users' states.
		for(java.util.Map.Entry<Integer, Connection> e : server.getConnectionMap().entrySet()){
			Integer k = e.getKey();
			Connection c = e.getValue();
			
			User u = c.getUser();
			
			// Connections already scheduled to die, including removed duplicates, are not
			// described to the newcomer.
			if ((!c.hasTimeOfDeath()) && (u != null) && (u != conn.getUser())) {
				conn.getSendQueue().offer(new CommandEntry(k, new SignInCommand(e.getKey(), u.getName(), new String(), u.isViewer())));
				if (u.getBrush() != null)
					conn.getSendQueue().offer(new CommandEntry(k, new SetBrushCommand(u.getBrush())));
				conn.getSendQueue().offer(new CommandEntry(k, new SetColorCommand(u.getColor())));
				Integer layerKey = canvas.getLayers().getKeyForValue(u.getLayer());
				if (layerKey != null) {
					conn.getSendQueue().offer(new CommandEntry(k, new SetLayerCommand(layerKey)));
				}
				if (u.getCursor() != null)
					conn.getSendQueue().offer(new CommandEntry(k, new CursorCommand(u.getCursor())));
			}		
		}
		
		for(java.util.Map.Entry<Integer, Connection> e : server.getConnectionMap().entrySet()){
			Integer k = e.getKey();
			Connection c = e.getValue();
			
			User u = c.getUser();
		
			if ((!c.hasTimeOfDeath()) && (u != null) && (u != conn.getUser())) {
				conn.getSendQueue().offer(new CommandEntry(0, new ServerMessageCommand("Loading temporary data for " +u.getName())));
				// Send the user's temporary layer.
				BitmapLayer l = (BitmapLayer) u.getPhantomLayer();
				// The phantom layer is not reset before encoding, unlike the canvas layers and
				// undo data.
				for (byte[] data = l.encode(); data != null; data = l.encode()) {
					conn.getSendQueue().offer(new CommandEntry(k, new LayerDataCommand(0, true, data)));
				}
				// Send the user's undo history.
				for (UndoEntry ue : u.getUndoDeque()) {
					Integer layerKey = canvas.getLayers().getKeyForValue(ue.getLayer());
					// DeleteLayerCommand drops the entries of a removed layer, so every entry's
					// layer is in the map and has a key.
					conn.getSendQueue().offer(new CommandEntry(k, new UndoEntryCommand(layerKey)));
					// Undo data is assumed to be bitmap data; any other type throws
					// ClassCastException.
					DeltaMap bud = (DeltaMap) ue.getUndoData();
					bud.reset();
					for (byte[] data = bud.encode(); data != null; data = bud.encode()) {
						conn.getSendQueue().offer(new CommandEntry(k, new UndoDataCommand(data)));
					}
				}
			}
		}
		
		conn.setUser(user);
		// Called after setUser so observers of the connection map see the signed-in user.
		server.getConnectionMap().change();
		user.getPhantomLayer().addImageObserver(server.getCanvas());

		conn.getSendQueue().offer(new CommandEntry(0, new ServerMessageCommand("Sketcher is ready.")));
		
		Log.info(login +" has signed in.");
		
		for(Connection c : server.getConnectionMap().values()){
			// The newcomer already got its own copy earlier, so it is skipped here. A connection
			// not signed in yet is skipped too: the first SignInCommand a client gets is its own.
			if (c.getUser() == user || c.getUser() == null) continue;
			c.getSendQueue().offer(new CommandEntry(peerKey, this));
		}
		
		// set the layer to 'Doodle', if available
		for(java.util.Map.Entry<Integer, Layer> e : canvas.getLayers().entrySet()) {
			// Only the first layer named exactly "Doodle" is chosen; without one the user has no
			// current layer.
			if ("Doodle".equals(e.getValue().getName())) {
				user.setLayer(e.getValue());
				// inform other clients as well as myself
				for (Connection c : server.getConnectionMap().values())
					c.getSendQueue().offer(new CommandEntry(peerKey, new SetLayerCommand(e.getKey())));
			
				break;
			}
		}
		
		// Returns SEND_NONE because the sign-in is broadcast by hand above.
		return Connection.SEND_NONE;
	}
}
