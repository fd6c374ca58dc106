/*
 * Stand-in for the JTablet tablet library, which no registry serves: the members Sketcher's
 * canvas calls. No tablet is ever present here, so the canvas takes the mouse.
 */
package cello.jtablet.event;

import java.awt.event.MouseEvent;

/**
 * A pointer event made from a mouse event. A mouse has no pressure sensor: a held button counts
 * as full pressure and a free one as none.
 */
public class TabletEvent extends MouseEvent {
	/**
	 * @param mouseEvent the mouse event
	 * @param device     the tablet device, null for the mouse
	 * @param cursor     the tablet cursor, null for the mouse
	 */
	public TabletEvent(MouseEvent mouseEvent, Object device, Object cursor) {
		super(mouseEvent.getComponent(), mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiersEx(),
				mouseEvent.getX(), mouseEvent.getY(), mouseEvent.getXOnScreen(), mouseEvent.getYOnScreen(),
				mouseEvent.getClickCount(), mouseEvent.isPopupTrigger(), mouseEvent.getButton());
	}

	public float getFloatX() {
		return getX();
	}

	public float getFloatY() {
		return getY();
	}

	public float getPressure() {
		return (getModifiersEx() & (BUTTON1_DOWN_MASK | BUTTON3_DOWN_MASK)) != 0 ? 1f : 0f;
	}
}
