/*
 * Opens the project website in the system browser when the component is clicked. If browsing is
 * unavailable or fails, it falls back to a message dialog that names the site. Only clicks are
 * handled, and the other mouse callbacks do nothing.
 */
package com.melnera.sketcher.client;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;

import javax.swing.JOptionPane;

final class WebsiteLinkListener implements MouseListener {
	private MainWindow window;
	
	WebsiteLinkListener(MainWindow window) {
		this.window = window;
	}
	
	@Override
	public final void mouseClicked(MouseEvent event) {
		// java.awt.Desktop is looked up reflectively so older runtimes fall back to the message below
		try {
			final Class<?> desktopClass;
			
			if ((Boolean)(desktopClass = Class.forName("java.awt.Desktop")).getMethod("isDesktopSupported").invoke(null)) {
				final Object desktop;
				
				desktop = desktopClass.getMethod("getDesktop").invoke(null);
				
				final Class<?> action;
				
				// Browsing needs both desktop support and the BROWSE action. If either check is
				// false, control drops out of the if blocks to the message.
				if ((Boolean)desktopClass.getMethod("isSupported", (action = Class.forName("java.awt.Desktop$Action"))).invoke(desktop, action.getField("BROWSE").get(null))) {
					desktopClass.getMethod("browse", URI.class).invoke(desktop, new URI("http://www.paint-portal.example/"));
					return;
				}
			}
		} catch(Throwable ignored) {}
		
		// Reached when a check fails or any Throwable is thrown along the way, such as a missing
		// class or a failed browse call.
		JOptionPane.showMessageDialog(window, "Visit www.paint-portal.example for more information about Sketcher!");
	}
	
	@Override public final void mousePressed(MouseEvent event) {}
	@Override public final void mouseReleased(MouseEvent event) {}
	@Override public final void mouseEntered(MouseEvent event) {}
	@Override public final void mouseExited(MouseEvent event) {}
}
