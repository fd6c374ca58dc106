/*
 * Stand-in for the JTablet tablet library, which no registry serves: the members Sketcher's
 * canvas calls. No tablet is ever present here, so the canvas takes the mouse.
 */
package cello.jtablet;

import cello.jtablet.event.TabletListener;

import java.awt.Component;

/**
 * Hands a component's tablet events to listeners. With no tablet driver there are none: callers
 * check JTabletExtension first and listen to the mouse instead.
 */
public class TabletManager {
	private static final TabletManager DEFAULT = new TabletManager();

	public static TabletManager getDefaultManager() {
		return DEFAULT;
	}

	/**
	 * Drops the listener, where JTablet registers it.
	 */
	public void addTabletListener(Component component, TabletListener listener) {
	}
}
