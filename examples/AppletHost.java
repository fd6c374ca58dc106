/*
 * Runs the Sketcher client applet as a standalone program by acting as its AppletStub.
 * Command-line name=value pairs become the applet's parameters; on the Swing event thread the
 * applet is put in a 1200x850 frame, initialised and started, then stopped and destroyed when the
 * window closes. The stub reports itself always active and gives no document base, code base or
 * applet context.
 */
import com.melnera.sketcher.client.ClientApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Example applet host: shows the Sketcher applet in a frame, with the applet parameters given as
 * name=value arguments (nick, secret, server, port, ads).
 *
 *     java -cp target/sketcher-1.0-SNAPSHOT.jar AppletHost nick=alice secret=wonderland server=localhost port=8000 ads=0
 */
public class AppletHost implements AppletStub {
	/**
	 * Filled by main before the applet exists, then only read through getParameter.
	 */
	private final Map<String, String> parameters = new HashMap<String, String>();

	public static void main(String[] args) {
		final AppletHost host = new AppletHost();
		for (String arg : args) {
			// Each argument must contain '='; only the first one splits, so "a=b=c" gives name "a"
			// and value "b=c".
			int equals = arg.indexOf('=');
			host.parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final ClientApplet applet = new ClientApplet();
				// The stub is set before init so the applet can read its parameters there.
				applet.setStub(host);
				final JFrame frame = new JFrame("Sketcher");
				frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				frame.getContentPane().add(applet);
				frame.setSize(1200, 850);
				applet.init();
				applet.start();
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						applet.stop();
						applet.destroy();
					}
				});
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Gives null for any name not passed on the command line.
	 */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
