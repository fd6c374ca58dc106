/*
 * Stand-in for the JTablet tablet library, which no registry serves: the members Sketcher's
 * canvas calls. No tablet is ever present here, so the canvas takes the mouse.
 */
package cello.jtablet.event;

import java.util.EventListener;

/**
 * Receives the pointer events of a component.
 */
public interface TabletListener extends EventListener {
	void cursorEntered(TabletEvent e);
	void cursorExited(TabletEvent e);
	void cursorPressed(TabletEvent e);
	void cursorReleased(TabletEvent e);
	void cursorMoved(TabletEvent e);
	void cursorDragged(TabletEvent e);
	void cursorScrolled(TabletEvent e);
	void cursorGestured(TabletEvent e);
	void levelChanged(TabletEvent e);
}
