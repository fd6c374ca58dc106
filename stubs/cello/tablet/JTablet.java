/*
 * Stand-in for the JTablet tablet library, which no registry serves: the members Sketcher's
 * canvas calls. No tablet is ever present here, so the canvas takes the mouse.
 */
package cello.tablet;

/**
 * The older tablet interface. Opening it needs a tablet driver, which is never present here, so
 * the constructor fails and callers fall back to the mouse.
 */
public class JTablet {
	public JTablet() {
		throw new UnsupportedOperationException("No tablet driver is present.");
	}

	public boolean poll() {
		return false;
	}

	public boolean hasCursor() {
		return false;
	}

	public int getPressure() {
		return 0;
	}

	public int getPressureExtent() {
		return 1;
	}
}
