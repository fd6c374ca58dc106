/*
 * Stand-in for the JTablet tablet library, which no registry serves: the members Sketcher's
 * canvas calls. No tablet is ever present here, so the canvas takes the mouse.
 */
package cello.jtablet.installer;

import java.awt.Component;

/**
 * Tells whether the tablet extension is installed. The stand-in has no native part, so it never
 * is.
 */
public class JTabletExtension {
	public enum InstallStatus { INSTALLED, NOT_INSTALLED }

	public static boolean checkCompatibility(Component component, String version) {
		return false;
	}

	public static InstallStatus getInstallStatus(String version) {
		return InstallStatus.NOT_INSTALLED;
	}
}
